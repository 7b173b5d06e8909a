/*
 * Shows three full-width buttons (camera, photos, cancel) stacked at the bottom over a
 * half-transparent black backdrop. Each click goes to the listener given to
 * setFileChooserClickListener. A click before any listener is set does nothing.
 */
package com.torvinor.support.basewebview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The chooser's sheet: camera, photos and cancel buttons at the bottom of the screen.
 */
public class FileChooserView extends LinearLayout {
    public interface FileChooserClickListener {
        void onCameraClick();

        void onPhotosClick();

        void onCancelClick();
    }

    private FileChooserClickListener listener;

    public FileChooserView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        // An alpha of 0x80 (128 of 255) over black gives the backdrop about half opacity.
        setBackgroundColor(0x80000000);
        // These lambdas read the listener only when clicked, so a listener set after construction
        // still receives the clicks.
        addButton("file_chooser_camera", () -> listener.onCameraClick());
        addButton("file_chooser_photos", () -> listener.onPhotosClick());
        addButton("file_upload_setting_cancel", () -> listener.onCancelClick());
    }

    private void addButton(String key, Runnable action) {
        Button button = new Button(getContext());
        // Each button's text is looked up by its key, for example "file_chooser_camera".
        button.setText(Tools.getString(key));
        button.setTextColor(Color.BLACK);
        button.setBackgroundColor(Color.WHITE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                action.run();
            }
        });
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFileChooserClickListener(FileChooserClickListener listener) {
        this.listener = listener;
    }
}
