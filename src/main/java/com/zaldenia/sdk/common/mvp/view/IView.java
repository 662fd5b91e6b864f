package com.zaldenia.sdk.common.mvp.view;

/**
 * Receives the answers of the SDK server's calls, on the main thread.
 */
public interface IView {
    void onCompleted(String data);

    void failData(int code, String msg, String requestName);

    void onSuccessData(int code, String msg, Object data, String requestName);

    void dismissDialog();
}
