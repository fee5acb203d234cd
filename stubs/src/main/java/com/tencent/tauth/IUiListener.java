// Stand-in for the Tencent QQ SDK interface com.tencent.tauth.IUiListener: called members only.
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ call: a JSONObject on completion, a UiError, or a cancel.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
