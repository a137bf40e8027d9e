/*
 * Delivers a link configuration and a list of trade instruments through two callbacks, each doing
 * nothing unless overridden.
 */
package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.FmTradeInstrument;
import com.talsaza.femas.common.bean.LinkConfig;

import java.util.List;

public interface IFemasInitListener {

    default void onMarketUrlCallBack(LinkConfig linkConfig) {
    }

    default void onTradeInstrumentsCallBack(List<FmTradeInstrument> result) {
    }

}
