/*
 * Callbacks through which the game hears login, close and logout results.
 */
package com.zaldenia.sdk.model.listener;

public interface ILoginListener {
    void loginSuccess(String uuid, String token);

    void loginFail();

    void loginClose();

    void logOut();
}
