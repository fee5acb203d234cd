// Stand-in for the Tencent QQ SDK class com.tencent.tauth.UiError: called members only.
package com.tencent.tauth;

/**
 * The error handed to IUiListener.onError.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
