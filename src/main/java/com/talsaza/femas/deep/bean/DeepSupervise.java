/*
 * Carries one collection result to IFmDeepListener. The constructor fixes the IP, MAC and result,
 * and the setters fill in keyVersion, code and type afterwards.
 */
package com.talsaza.femas.deep.bean;

/**
 * 看穿式监管信息: what a collector SDK gathered, with the device's IP and MAC address.
 */
public class DeepSupervise {
    private final String ip;
    private final String mac;
    private final String result;
    private String keyVersion;
    /**
     * Stays 0 until setCode is called, so a 0 here cannot tell an unset code from one set to 0.
     */
    private int code;
    private String type;

    public DeepSupervise(String ip, String mac, String result) {
        this.ip = ip;
        this.mac = mac;
        this.result = result;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getResult() {
        return result;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
