/* Stand-in for the Weibo share SDK (the served 11.11.1 lacks IWBAPI.isShareResult and openapi.SdkConfig, which the code calls). */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends MediaObject {
    public String imagePath;
    private Bitmap imageData;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageData(Bitmap bitmap) {
        imageData = bitmap;
    }

    public Bitmap getImageData() {
        return imageData;
    }
}
