/*
 * Each method receives whatever the page sends as a single string argument.
 */
package com.talsaza.femas.common.api;

/**
 * H5 页面可调用的原生方法，页面通过 postAsyncMessage / postSyncMessage 按方法名调用
 */
public interface FmHybridBridge {

    void closePage(String ignore);

    void execute(String plugin);

    void goAppStore(String ignore);

    void openAppPageUrl(String params);

    void setWeChatShare(String params);
}
