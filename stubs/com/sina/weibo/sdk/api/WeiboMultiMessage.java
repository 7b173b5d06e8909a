/* Stand-in for the Weibo share SDK (the served 11.11.1 lacks IWBAPI.isShareResult and openapi.SdkConfig, which the code calls). */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

/** One Weibo post; it travels between activities as a Bundle. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public MediaObject mediaObject;
    public MultiImageObject multiImageObject;

    public Bundle writeToBundle(Bundle bundle) {
        if (textObject != null) {
            bundle.putString("text", textObject.text);
        }
        if (imageObject != null) {
            bundle.putString("image_path", imageObject.imagePath);
            bundle.putString("image_description", imageObject.description);
        }
        if (mediaObject != null) {
            bundle.putString("media_identify", mediaObject.identify);
            bundle.putString("media_title", mediaObject.title);
            bundle.putString("media_description", mediaObject.description);
            bundle.putByteArray("media_thumb", mediaObject.thumbData);
            bundle.putString("media_url", mediaObject.actionUrl);
        }
        if (multiImageObject != null) {
            bundle.putParcelableArrayList("multi_images", multiImageObject.imageList);
        }
        return bundle;
    }

    public void readFromBundle(Bundle bundle) {
        if (bundle.containsKey("text")) {
            textObject = new TextObject();
            textObject.text = bundle.getString("text");
        }
        if (bundle.containsKey("image_path")) {
            imageObject = new ImageObject();
            imageObject.imagePath = bundle.getString("image_path");
            imageObject.description = bundle.getString("image_description");
        }
        if (bundle.containsKey("media_url")) {
            mediaObject = new WebpageObject();
            mediaObject.identify = bundle.getString("media_identify");
            mediaObject.title = bundle.getString("media_title");
            mediaObject.description = bundle.getString("media_description");
            mediaObject.thumbData = bundle.getByteArray("media_thumb");
            mediaObject.actionUrl = bundle.getString("media_url");
        }
        if (bundle.containsKey("multi_images")) {
            multiImageObject = new MultiImageObject();
            multiImageObject.imageList = bundle.getParcelableArrayList("multi_images");
        }
    }
}
