package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * 支付过程中可能遇到的异常。
 */
public class MLPayException extends MLException {

    private String rawMessage;

    /**
     * @param cause 异常原因
     */
    public MLPayException(Throwable cause) {
        super(cause);
    }

    /**
     * @param error 错误消息
     */
    public MLPayException(String error) {
        super(error);
    }

    /**
     * @param error 错误消息
     * @param cause 异常原因
     */
    public MLPayException(String error, Throwable cause) {
        super(error, cause);
    }

    /**
     * @param code      错误码。
     * @param errorDesc 错误描述。
     * @see MLException
     */
    public MLPayException(int code, String errorDesc) {
        super(code, errorDesc);
    }

    /**
     * Not set by any constructor; stays null unless assigned here.
     */
    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }

    /**
     * 获取原始的错误消息。
     * @return 原始的错误消息
     */
    public String getRawMessage() {
        return rawMessage;
    }
}
