package com.talsaza.femas.deep.bean.trade;

/**
 * 交易响应, handed to {@code FmDeepTradeListener.onTradeResponse}.
 */
public class FmTradeResp {
}
