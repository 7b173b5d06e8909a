/*
 * Static title, content and finish text shared across the live package.
 */
package com.landaren.live;

class LiveConfig {

    static String title = "";
    static String content = "";
    static String finishContent = "";
}
