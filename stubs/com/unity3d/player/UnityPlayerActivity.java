/*
 * Stand-in for the Unity engine's Activity: it only holds the screen, tells UnityPlayer which
 * Activity is in front and hands permission and activity results to the SDK, as a game's Activity
 * does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.landaren.combo.framework.LifecycleManager;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        setContentView(new FrameLayout(this));
    }

    /** The engine hands the back key to the game, which decides what it does: this stand-in game does nothing. */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LifecycleManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LifecycleManager.onActivityResult(this, requestCode, resultCode, data);
    }
}
