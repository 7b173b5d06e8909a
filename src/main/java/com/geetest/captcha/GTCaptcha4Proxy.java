/*
 * Immutable proxy host and port, checked once at construction; equality and hashing use both
 * fields, so equal configs match in sets and maps.
 */
package com.geetest.captcha;

import java.util.Objects;

public class GTCaptcha4Proxy implements NoProguard {
    public final String host;
    public final int port;

    public GTCaptcha4Proxy(String host, int port) {
        // A null host or a port outside 1..65535 throws, so 0 and 65536 are rejected; an empty
        // host string still passes.
        if (host == null || (port <= 0 || port >= 65536)) {
            throw new IllegalArgumentException("Invalid GTCaptcha4Proxy config. Host should not be null and port should be in the range of 1..65535.");
        }
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "GTCaptcha4Proxy{" +
                "host='" + host + '\'' +
                ", port=" + port +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared, so an instance of a subclass never equals this class.
        if (o == null || GTCaptcha4Proxy.class != o.getClass()) {
            return false;
        }
        GTCaptcha4Proxy that = (GTCaptcha4Proxy) o;
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}
