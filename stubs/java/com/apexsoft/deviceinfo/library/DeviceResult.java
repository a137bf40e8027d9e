// Stand-in for the Apex device information SDK's result (see DeviceInfo.java beside it).
package com.apexsoft.deviceinfo.library;

public class DeviceResult {
    private final int code;
    private final String result;
    private final String rsaVersion;

    DeviceResult(int code, String result, String rsaVersion) {
        this.code = code;
        this.result = result;
        this.rsaVersion = rsaVersion;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    public String getRsaVersion() {
        return rsaVersion;
    }
}
