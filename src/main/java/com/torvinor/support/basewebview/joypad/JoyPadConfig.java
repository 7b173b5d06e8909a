package com.torvinor.support.basewebview.joypad;

/**
 * The game's joypad settings for web pages: whether the joypad drives them, its type, whether its
 * buttons are swapped, the close button's type and whether the joypad may close a page.
 */
public class JoyPadConfig {
    public static int joyPadEnable = 0;
    public static int joyPadType = 0;
    public static int joyPadExchange = 0;
    public static int joyPadCloseButtonType = 1;
    public static boolean joyPadCloseEnable = false;

    public static void setJoyPadEnable(int value) {
        joyPadEnable = value;
    }

    public static void setJoyPadType(int value) {
        joyPadType = value;
    }

    public static void setJoyPadExchange(int value) {
        joyPadExchange = value;
    }

    public static void setJoyPadCloseButtonType(int value) {
        joyPadCloseButtonType = value;
    }

    public static void setJoyPadCloseEnable(boolean value) {
        joyPadCloseEnable = value;
    }
}
