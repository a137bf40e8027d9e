package com.talsaza.femas.common.bean;

import java.util.List;

/**
 * The splash ad list from the business host.
 */
public class FmAD {

    private List<AdItem> data;

    public List<AdItem> getData() {
        return data;
    }

    /**
     * One ad. Older answers name the id "eventId" and the image "adPic"; isLink "0" means the ad
     * has no link; duration is the seconds it stays.
     */
    public static class AdItem {
        private String id;
        private String eventId;
        private String picUrl;
        private String adPic;
        private String isLink;
        private String link;
        private int duration;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getEventId() {
            return eventId;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getAdPic() {
            return adPic;
        }

        public void setAdPic(String adPic) {
            this.adPic = adPic;
        }

        public String getIsLink() {
            return isLink;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public int getDuration() {
            return duration;
        }
    }
}
