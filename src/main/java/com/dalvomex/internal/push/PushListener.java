package com.dalvomex.internal.push;

import com.dalvomex.exception.MLException;

import java.util.List;

/**
 * 接收Push消息
 */
public interface PushListener {
    /**
     * Socket 打开时回调
     */
    void onOpen();

    /**
     * Socket 关闭时回调
     */
    void onClose();

    /**
     * 接收到离线的推送消息
     *
     * @param messageList 消息列表
     * @param preMessageId the id the offline messages were requested from; messages at or below it were already delivered
     */
    void onReceiveOfflineMessages(List<PushMessage> messageList, long preMessageId);

    /**
     * 接收对应的推送消息
     *
     * @param message the push message
     */
    void onReceiveOnlineMessage(PushMessage message);

    /**
     * 出错时回调
     *
     * @param e the Exception
     */
    void onError(MLException e);

    /**
     * 心跳响应
     */
    void onReceiveHeartbeatPackage();

    /**
     * Called after the socket was connected again.
     */
    void onReconnected();
}
