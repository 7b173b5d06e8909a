package com.torvinor.support.basewebview;

import android.os.Binder;

/**
 * Hands an object to an activity of the same process through an Intent's binder extra.
 */
public class ObjectWrapperForBinder extends Binder {
    private final Object data;

    public ObjectWrapperForBinder(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
