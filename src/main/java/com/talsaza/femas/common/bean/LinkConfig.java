package com.talsaza.femas.common.bean;

import java.util.List;

/**
 * The market-URL configuration from the business host: the configuration address and the
 * addresses (push, query, detail, warning) of each link.
 */
public class LinkConfig {

    private String config_url;
    private List<LinkItem> link;

    public String getConfig_url() {
        return config_url;
    }

    public List<LinkItem> getLink() {
        return link;
    }

    public static class LinkItem {
        private String ip_push;
        private String ip_query;
        private String ip_detail;
        private String ip_warn;

        public String getIp_push() {
            return ip_push;
        }

        public String getIp_query() {
            return ip_query;
        }

        public String getIp_detail() {
            return ip_detail;
        }

        public String getIp_warn() {
            return ip_warn;
        }
    }
}
