package com.taldelio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldelio.stubs.ShadowNativeEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as the launcher does and reads its screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String READY = "GAME FILES VERIFIED & READY!";
    static final String SELECT = "SELECT GAME FOLDER TO CONTINUE";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetEngine() {
        ShadowNativeEngine.reset();
    }

    /** Lets no log export outlive its test: each engine start's PLAY press started one, shown by its toast. */
    @After
    public void waitForLogExportsAndClose() throws InterruptedException {
        long starts = ShadowNativeEngine.received.stream().filter(call -> call.startsWith("start ")).count();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .map(toast -> ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"))
                .filter(text -> text.startsWith("Logs saved") || text.startsWith("Failed to export logs"))
                .count() >= starts);
        closeActivity();
    }

    void closeActivity() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Starts the app and waits until the startup check has set its status. */
    void launch() throws InterruptedException {
        closeActivity();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> find(READY) != null || find(SELECT) != null || find("Extraction error") != null);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The first view on screen whose text starts with prefix, or null. */
    <T extends View> T find(String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    static <T extends View> T find(View root, String prefix) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    Button button(String label) {
        return find(activity.getWindow().getDecorView(),
                v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> match) {
        if (match.test(view)) return (T) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** An ILFF archive header that declares declaredSize bytes, padded to length bytes. */
    static byte[] ilff(int declaredSize, int length) {
        byte[] bytes = new byte[length];
        bytes[0] = 'I'; bytes[1] = 'L'; bytes[2] = 'F'; bytes[3] = 'F';
        bytes[4] = (byte) declaredSize; bytes[5] = (byte) (declaredSize >> 8);
        bytes[6] = (byte) (declaredSize >> 16); bytes[7] = (byte) (declaredSize >> 24);
        return bytes;
    }

    /** A game folder as the picker copy leaves it: three expected names and its copy manifest. */
    File copiedGameFolder() throws IOException {
        File game = new File(filesDir(), "Project IGI 2");
        write(new File(game, "igi2.exe"), new byte[10]);
        write(new File(game, "common/sounds.res"), ilff(300, 300));
        new File(game, "missions").mkdirs();
        write(new File(game, ".projectigi_copy_manifest"),
                "igi2.exe\t10\ncommon/sounds.res\t300\n".getBytes(StandardCharsets.UTF_8));
        return game;
    }

    /** Creates the surface as the device does, and returns its holder. */
    SurfaceHolder createSurface() {
        SurfaceView surfaceView = find(activity.getWindow().getDecorView(), v -> v instanceof SurfaceView);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1280, 720);
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** Starts the game through PLAY, with a verified folder and a created surface. */
    void play() throws Exception {
        copiedGameFolder();
        launch();
        createSurface();
        button("PLAY").performClick();
        idle(0);
    }
}
