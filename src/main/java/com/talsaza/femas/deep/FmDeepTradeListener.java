package com.talsaza.femas.deep;

import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.deep.bean.trade.FmTradeResp;

/**
 * 交易事件监听
 */
public interface FmDeepTradeListener extends IFmSocketListener {

    /**
     * 交易事件回调
     *
     * @param funcNo        功能号
     * @param userTradeResp 交易响应
     */
    default void onTradeResponse(byte funcNo, FmTradeResp userTradeResp) {

    }
}
