/*
 * Filled only through Builder. The private constructor lets only Builder create one, each setter
 * writes straight into that instance and returns the Builder for chaining, and build hands out
 * that same instance. There are no getters, so outside the class the fields are reachable only by
 * reflection, the way a JSON serializer reads them. The field names are therefore what such a
 * serializer emits as keys.
 */
package com.talsaza.femas.common.bean;

/**
 * The app's version and market addresses, handed to the H5 main page as JSON (its "params").
 */
public class FmAppVersionInfo {

    /**
     * Final: set once, only by the Builder's constructor.
     */
    private final String platform;
    private String currentVersion;
    private String currentReleaseTime;
    /**
     * Left 0 when currentVersionNum is never called; isFirstInstall likewise defaults to false and
     * the strings to null.
     */
    private int currentVersionNum;
    private boolean isFirstInstall;
    private String ipConfig;
    private String ipPush;
    private String ipQuery;
    private String ipDetail;
    private String ipWarn;
    private String indexPageName;

    private FmAppVersionInfo(String platform) {
        this.platform = platform;
    }

    public static class Builder {
        private final FmAppVersionInfo info;

        public Builder(String platform) {
            info = new FmAppVersionInfo(platform);
        }

        public Builder currentVersion(String currentVersion) {
            info.currentVersion = currentVersion;
            return this;
        }

        public Builder currentReleaseTime(String currentReleaseTime) {
            info.currentReleaseTime = currentReleaseTime;
            return this;
        }

        public Builder currentVersionNum(int currentVersionNum) {
            info.currentVersionNum = currentVersionNum;
            return this;
        }

        public Builder isFirstInstall(boolean isFirstInstall) {
            info.isFirstInstall = isFirstInstall;
            return this;
        }

        public Builder ipConfig(String ipConfig) {
            info.ipConfig = ipConfig;
            return this;
        }

        public Builder ipPush(String ipPush) {
            info.ipPush = ipPush;
            return this;
        }

        public Builder ipQuery(String ipQuery) {
            info.ipQuery = ipQuery;
            return this;
        }

        public Builder ipDetail(String ipDetail) {
            info.ipDetail = ipDetail;
            return this;
        }

        public Builder ipWarn(String ipWarn) {
            info.ipWarn = ipWarn;
            return this;
        }

        public Builder indexPageName(String indexPageName) {
            info.indexPageName = indexPageName;
            return this;
        }

        /**
         * Returns the same object on every call, so setter calls made after build change an object
         * already handed out.
         */
        public FmAppVersionInfo build() {
            return info;
        }
    }
}
