/*
 * Static bridge between Java code and a native library. The static initializer loads the library
 * once, when the class is first initialized. The native methods pass the surface lifecycle, touch,
 * key, text and gyro input into native code. They also query native game and UI state, such as
 * whether a text field is focused or the keyboard is requested.
 */
package com.taldelio.app;

import android.util.Log;
import android.view.Surface;

/**
 * JNI entry points implemented in libprojectigi.so.
 */
public final class NativeEngine {
    private static final String TAG = "ProjectIGI";

    static {
        try {
            System.loadLibrary("projectigi");
            Log.i(TAG, "Successfully loaded native NDK library libprojectigi.so");
        } catch (UnsatisfiedLinkError e) {
            // A load failure is only logged, so the class still initializes. Any native method
            // called afterwards then throws UnsatisfiedLinkError.
            Log.e(TAG, "Failed to load native library libprojectigi.so", e);
        }
    }

    private NativeEngine() {
    }

    public static native void nativeOnSurfaceChanged(int width, int height);

    public static native void nativeOnSurfaceRecreated(Surface surface, int width, int height);

    public static native void nativeOnSurfaceDestroyed();

    public static native void nativeOnTouch(int action, int pointerId, float x, float y);

    public static native void nativeOnKey(int keyCode, boolean down);

    public static native void nativeOnText(String text);

    /**
     * The boolean result comes from native code.
     */
    public static native boolean nativeStartGame(
            Surface surface,
            int width,
            int height,
            String externalFilesDir,
            String home,
            String language);

    public static native void nativeShutdown();

    public static native boolean nativeIsGameRunning();

    public static native boolean nativeIsCreditsScreen();

    public static native boolean nativeIsTextFieldFocused();

    public static native boolean nativeIsMainMenu();

    public static native boolean nativeIsKeyboardRequested();

    public static native void nativeSetKeyboardRequested(boolean requested);

    public static native void nativeOpenLoadGame();

    public static native void nativeOnGyro(float x, float y);
}
