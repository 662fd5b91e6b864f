package com.zaldenia.sdk.common.mvp.view;

/**
 * Receives the answers of the SDK server's calls, on the main thread. status is the request name.
 */
public interface IView {
    void onCompleted(String data);

    void failData(int type, String msg, String status);

    void onSuccueesData(int type, String msg, Object data, String status);

    void dismissDialog();
}
