package com.talsaza.femas.common.bean;

/**
 * A trade instrument, as IFemasInitListener.onTradeInstrumentsCallBack hands them on. No member
 * of it is read by the SDK.
 */
public class FmTradeInstrument {
}
