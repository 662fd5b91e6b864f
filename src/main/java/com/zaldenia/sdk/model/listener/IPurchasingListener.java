/*
 * Purchase result callbacks for the game, plus makeUpsuccess and makeUpFail.
 */
package com.zaldenia.sdk.model.listener;

public interface IPurchasingListener {
    void success();

    void fail();

    void makeUpsuccess();

    void makeUpFail();
}
