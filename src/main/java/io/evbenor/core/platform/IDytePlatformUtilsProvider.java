package io.evbenor.core.platform;

import androidx.annotation.NonNull;

/**
 * What the app hands to DyteMobileClient: the platform's utilities and a web view factory for
 * plugins. Declared in Java so Kotlin callers can use both {@code provider.mediaUtils} and
 * {@code provider.getMediaUtils()}.
 */
public interface IDytePlatformUtilsProvider {
    /**
     * The Android provider builds each utility once and returns that same object on every call.
     */
    @NonNull
    IDytePlatformUtils getPlatformUtils();

    @NonNull
    IDyteMediaUtils getMediaUtils();

    @NonNull
    IDyteVideoUtils getVideoUtils();

    @NonNull
    IDytePlatformPermissionUtils getPermissionUtils();

    /**
     * Returns a new web view each call; a plugin keeps the one it gets.
     */
    @NonNull
    IDyteWebView createWebView();
}
