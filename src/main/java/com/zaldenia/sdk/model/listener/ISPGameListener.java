/*
 * Game callbacks for SDK initialisation and payment, each success or failure.
 */
package com.zaldenia.sdk.model.listener;

public interface ISPGameListener {
    void successInit();

    void failInit();

    void paySuccess();

    void payFail();
}
