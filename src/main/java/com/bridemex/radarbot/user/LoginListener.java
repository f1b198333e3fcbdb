/*
 * Callbacks a LoginHandler uses to report a login, an error or a cancel.
 */
package com.bridemex.radarbot.user;

public interface LoginListener
{
    void onLogin(UserAccount account);
    void onLoginError(int errorCode, String errorTitle, String errorMessage);
    void onCancel();
}
