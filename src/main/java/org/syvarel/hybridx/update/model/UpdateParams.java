package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/**
 * What a check or a download asks the update server with: its address, the app's key and secret,
 * and the main (native) and sub (H5 package) version codes in use.
 */
public class UpdateParams implements Serializable {

    private String baseUrl;
    private String appKey;
    private String appSecret;
    private int mainCode;
    private int subCode;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public int getMainCode() {
        return mainCode;
    }

    public void setMainCode(int mainCode) {
        this.mainCode = mainCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }
}
