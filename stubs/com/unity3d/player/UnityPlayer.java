/*
 * Stand-in for the Unity engine's player class (Unity can't be had here). It keeps the engine's
 * front Activity and hands each UnitySendMessage to the listener the host sets, or queues it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Messages sent to the engine, as {gameObject, method, message}. */
    public static final ConcurrentLinkedQueue<String[]> messages = new ConcurrentLinkedQueue<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }
}
