package com.landaren.combo.config;

import java.net.URI;
import java.util.Map;

/**
 * One configuration the SDK ships (assets/combo/config.json): its area ("cn" or "os"), env, game
 * biz, app id and key, and url ids. The setting combo.server (a system property) points every url at another
 * scheme and host, such as this machine.
 */
public class ComboEnvConfig {
    private final String area;
    private final int env;
    private final String gameBiz;
    private final String appId;
    private final String appKey;
    private final Map<String, String> urls;

    public ComboEnvConfig(String area, int env, String gameBiz, String appId, String appKey, Map<String, String> urls) {
        this.area = area;
        this.env = env;
        this.gameBiz = gameBiz;
        this.appId = appId;
        this.appKey = appKey;
        this.urls = urls;
    }

    public String getArea() {
        return area;
    }

    public int getEnv() {
        return env;
    }

    public String getGameBiz() {
        return gameBiz;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isOversea() {
        return "os".equals(area);
    }

    /** The url the id names; an id the configuration lacks throws. */
    public String url(String id) {
        String url = optUrl(id);
        if (url == null) {
            throw new IllegalArgumentException("no url " + id + " in config " + area + "/" + env);
        }
        return url;
    }

    /** The url the id names, or null when the configuration lacks it. */
    public String optUrl(String id) {
        String url = urls.get(id);
        if (url == null || url.isEmpty()) {
            return null;
        }
        String server = System.getProperty("combo.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        // A url may be a format ("%s"), which is no valid URI: only its authority is needed here.
        URI uri = URI.create(url.replace("%", "%25"));
        String rest = url.substring(url.indexOf(uri.getRawAuthority()) + uri.getRawAuthority().length());
        return server.replaceAll("/+$", "") + rest;
    }
}
