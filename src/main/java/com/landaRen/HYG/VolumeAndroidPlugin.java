/*
 * Reports the music stream volume as a 0..1 fraction and pushes changes to one listener, all
 * through static state shared by every caller. initialize must run first: without it
 * getDeviceVolume returns 1.0 and registerVolumeCallback only stores the listener.
 * registerVolumeCallback installs at most one receiver for the volume-changed broadcast and
 * reports the current volume at once. The receiver keeps only music-stream events, drops changes
 * of 0.01 or less and posts the callback to the main thread. unregisterVolumeCallback clears both
 * receiver and listener.
 */
package com.landaRen.HYG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class VolumeAndroidPlugin {
    private static Context applicationContext;
    private static AudioManager audioManager;
    private static VolumeBroadcastReceiver broadcastReceiver;
    private static VolumeChangeListener volumeChangeListener;
    
    public interface VolumeChangeListener {
        void OnVolumeChanged(float volume);
    }
    
    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Returns current over maximum, e.g. 7 of 15 gives about 0.467; with no AudioManager or a zero
     * maximum it answers 1.0 rather than dividing by zero.
     */
    public static float getDeviceVolume() {
        if (audioManager == null) {
            return 1.0f;
        }
        
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        if (maxVol == 0) {
            return 1.0f;
        }
        
        return (float) currentVol / maxVol;
    }
    
    /**
     * A later call replaces the listener but reuses the receiver already registered; the listener
     * is stored even before initialize.
     */
    public static void registerVolumeCallback(VolumeChangeListener listener) {
        volumeChangeListener = listener;
        
        if (applicationContext == null || audioManager == null) {
            return;
        }
        
        if (broadcastReceiver == null) {
            broadcastReceiver = new VolumeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            
            // From API 33 the overload with an export flag is used, and the receiver is marked not
            // exported.
            if (Build.VERSION.SDK_INT >= 33) {
                applicationContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(broadcastReceiver, filter);
            }
        }
        
        // The first value goes to the listener on the calling thread, while later updates arrive
        // on the main thread.
        float currentVolume = getDeviceVolume();
        if (volumeChangeListener != null) {
            volumeChangeListener.OnVolumeChanged(currentVolume);
        }
    }
    
    public static void unregisterVolumeCallback() {
        if (broadcastReceiver != null && applicationContext != null) {
            try {
                applicationContext.unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                // Ignore exceptions when unregistering
            }
            // Cleared even if unregistering threw, so the next registration builds a new receiver
            // with a fresh last volume.
            broadcastReceiver = null;
        }
        
        volumeChangeListener = null;
    }
    
    private static class VolumeBroadcastReceiver extends BroadcastReceiver {
        /**
         * The -1 start lies outside 0..1, so the first music-stream event always passes the change
         * threshold.
         */
        private float lastVolume = -1.0f;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                return;
            }
            
            // A missing stream-type extra reads as -1 and is ignored.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            if (streamType == AudioManager.STREAM_MUSIC) {
                float currentVolume = getDeviceVolume();
                
                // Going from 0.400 to 0.405 is skipped, while 0.400 to 0.467 updates lastVolume
                // and fires.
                if (Math.abs(currentVolume - lastVolume) > 0.01f) {
                    lastVolume = currentVolume;
                    
                    if (volumeChangeListener != null) {
                        // Deliver the callback on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is read again when the task runs, so unregistering
                                // between post and run drops the callback.
                                VolumeChangeListener listener = volumeChangeListener;
                                if (listener != null) {
                                    listener.OnVolumeChanged(currentVolume);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
