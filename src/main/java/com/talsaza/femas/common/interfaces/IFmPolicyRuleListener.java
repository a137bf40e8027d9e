/*
 * Reports whether the privacy rules were accepted and, by default, opens the user agreement or
 * privacy policy page as a remote H5 page built from the business host, doing nothing when that
 * host is empty.
 */
package com.talsaza.femas.common.interfaces;

import android.content.Context;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmStringUtil;

/**
 * 隐私权限回调
 */
public interface IFmPolicyRuleListener {

    void onPolicyRuleCallBack(boolean agreed);

    default void onUserAgreementClick(Context context) {
        // 用户协议
        if (FmStringUtil.isNotEmpty(FemasBaseApi.getInstance().getBusinessHost())) {
            // The host is joined straight to the path with no separator added, so it must end with
            // a slash.
            FmPageManager.openRemoteH5(context, FemasBaseApi.getInstance().getBusinessHost() + "policy/client.html", "{\"title\":\"用户协议\"}");
        }
    }

    default void onPrivacyPolicyClick(Context context) {
        // 隐私政策
        if (FmStringUtil.isNotEmpty(FemasBaseApi.getInstance().getBusinessHost())) {
            FmPageManager.openRemoteH5(context, FemasBaseApi.getInstance().getBusinessHost() + "policy/private.html", "{\"title\":\"隐私政策\"}");
        }
    }
}
