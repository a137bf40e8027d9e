package com.talsaza.femas.common.interfaces;

import okio.ByteString;

/**
 * Every method is a no-op by default. Text and binary frames arrive through separate onMessage
 * overloads.
 */
public interface IFmSocketListener {

    /**
     * 重连状态重新打开通道
     */
    default void onReconnectOpen(byte businessId) {
    }

    /**
     * 显示断开连接提示
     */
    default void showDisconnectTip(byte businessId) {
    }

    /**
     * 打开了通道
     */
    default void onOpen(byte businessId) {
    }

    /**
     * 接收到消息
     *
     * @param businessId 设备Id
     * @param response   接收到的消息
     */
    default void onMessage(byte businessId, String response) {
    }

    /**
     * 接收到消息
     *
     * @param businessId 设备Id
     * @param bytes      接收到的消息
     */
    default void onMessage(byte businessId, ByteString bytes) {
    }

}
