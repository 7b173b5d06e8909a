/* Stand-in for the GeeTest captcha SDK (not served): the marker interface of its kept classes. */
package com.geetest.captcha;

public interface NoProguard {
}
