// Stand-in for the account-opening SDK's HTTP callback (com.cfmmc.app.cfmmckh), which cannot be had.
package com.cfmmc.app.cfmmckh.common;

import java.util.Map;

public interface HttpCallback {
    /** The service's answer, null when it answered nothing. */
    void success(Map<String, Object> map);

    void fail(String message);
}
