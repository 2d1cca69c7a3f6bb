// Stand-in for the native game engine, the JNI library that NativeEngine loads, which is not
// rebuilt here. A Robolectric shadow of NativeEngine, named in robolectric.properties: it keeps
// only what MainActivity reads, computed from what it sends, and records and logs every call that
// it receives, in order, so that a test can read what the engine got.
package com.taldelio.stubs;

import android.util.Log;
import android.view.Surface;

import com.taldelio.app.NativeEngine;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeEngine.class)
public class ShadowNativeEngine {
    private static final String TAG = "StandInEngine";

    /** The calls that the engine received, in order, such as "key 4 true". */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static volatile boolean running;
    private static volatile boolean mainMenu;
    private static volatile boolean creditsScreen;
    private static volatile boolean textFieldFocused;
    private static volatile boolean keyboardRequested;

    /** Called before each test, so that every test starts with a stopped engine. */
    public static void reset() {
        received.clear();
        running = false;
        mainMenu = false;
        creditsScreen = false;
        textFieldFocused = false;
        keyboardRequested = false;
    }

    private static void record(String call) {
        received.add(call);
        Log.i(TAG, call);
    }

    // What the player does inside the engine: set only by a test's own call.

    public static void showCredits(boolean shown) {
        creditsScreen = shown;
    }

    public static void focusTextField(boolean focused) {
        textFieldFocused = focused;
    }

    public static void requestKeyboard(boolean requested) {
        keyboardRequested = requested;
    }

    public static void quitGame() {
        running = false;
    }

    @Implementation
    protected static boolean nativeStartGame(Surface surface, int width, int height,
            String externalFilesDir, String home, String language) {
        record("start " + width + "x" + height + " " + externalFilesDir + " " + home + " " + language);
        // The engine runs only on the game folder that the launcher copied and checked.
        running = new File(externalFilesDir, "Project IGI 2").isDirectory();
        mainMenu = running;
        return running;
    }

    @Implementation
    protected static void nativeShutdown() {
        record("shutdown");
        running = false;
        mainMenu = false;
    }

    @Implementation
    protected static boolean nativeIsGameRunning() {
        return running;
    }

    @Implementation
    protected static boolean nativeIsMainMenu() {
        return mainMenu;
    }

    @Implementation
    protected static boolean nativeIsCreditsScreen() {
        return creditsScreen;
    }

    @Implementation
    protected static boolean nativeIsTextFieldFocused() {
        return textFieldFocused;
    }

    @Implementation
    protected static boolean nativeIsKeyboardRequested() {
        return keyboardRequested;
    }

    @Implementation
    protected static void nativeSetKeyboardRequested(boolean requested) {
        keyboardRequested = requested;
    }

    @Implementation
    protected static void nativeOpenLoadGame() {
        record("openLoadGame");
        mainMenu = false;
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int width, int height) {
        record("surfaceChanged " + width + "x" + height);
    }

    @Implementation
    protected static void nativeOnSurfaceRecreated(Surface surface, int width, int height) {
        record("surfaceRecreated " + width + "x" + height);
    }

    @Implementation
    protected static void nativeOnSurfaceDestroyed() {
        record("surfaceDestroyed");
    }

    @Implementation
    protected static void nativeOnTouch(int action, int pointerId, float x, float y) {
        record("touch " + action + " " + pointerId + " " + x + " " + y);
    }

    @Implementation
    protected static void nativeOnKey(int keyCode, boolean down) {
        record("key " + keyCode + " " + down);
    }

    @Implementation
    protected static void nativeOnText(String text) {
        record("text " + text);
    }

    @Implementation
    protected static void nativeOnGyro(float x, float y) {
        record("gyro " + x + " " + y);
    }
}
