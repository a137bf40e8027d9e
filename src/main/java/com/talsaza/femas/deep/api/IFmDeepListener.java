package com.talsaza.femas.deep.api;

import com.talsaza.femas.deep.bean.DeepSupervise;

/**
 * 看穿式监管信息回调
 */
public interface IFmDeepListener {

    /**
     * @param success       false when the permissions are missing
     * @param msg           "noPermissions" on that path, null otherwise
     * @param deepSupervise the collected information, null on failure
     */
    void callBack(boolean success, String msg, DeepSupervise deepSupervise);
}
