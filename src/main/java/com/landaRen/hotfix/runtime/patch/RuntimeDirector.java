package com.landaren.hotfix.runtime.patch;

/**
 * A hot-patch hook: a class whose m__m field holds a director hands each method index that the
 * director redirects to it. Nothing installs one, so every m__m stays null and the shipped bodies run.
 */
public interface RuntimeDirector {
    boolean isRedirect(int index);

    Object invocationDispatch(int index, Object receiver, Object... args);
}
