package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;

import com.taldelio.stubs.ShadowNativeEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends AppTestBase {
    private View panel() {
        return (View) find("I.G.I. 2: COVERT STRIKE").getParent().getParent();
    }

    private String engineStart(String renderer) {
        return "start 470x320 " + filesDir().getAbsolutePath() + " "
                + activity.getApplicationInfo().nativeLibraryDir + " -" + renderer;
    }

    @Test
    public void playIsRefusedUntilTheFolderIsVerified() throws Exception {
        launch();
        createSurface();
        button("PLAY").performClick();
        assertTrue(ShadowToast.showedToast("Please select a valid I.G.I. 2 game folder first."));
        assertTrue(ShadowNativeEngine.received.isEmpty());
        assertEquals(View.VISIBLE, panel().getVisibility());
    }

    @Test
    public void playStartsTheEngineWithTheSavedRenderer() throws Exception {
        play();
        assertEquals(List.of(engineStart("vulkan")), ShadowNativeEngine.received);
        assertEquals(View.GONE, panel().getVisibility());

        launch();
        button("WEBGPU").performClick();
        launch();
        createSurface();
        button("PLAY").performClick();
        assertEquals(engineStart("webgpu"), ShadowNativeEngine.received.get(ShadowNativeEngine.received.size() - 1));
    }

    @Test
    public void aFailedStartLetsPlayTryAgain() throws Exception {
        File game = copiedGameFolder();
        launch();
        File away = new File(filesDir(), "away");
        game.renameTo(away);
        createSurface();
        button("PLAY").performClick();
        idle(0);
        assertEquals(View.VISIBLE, panel().getVisibility());

        away.renameTo(game);
        button("PLAY").performClick();
        idle(0);
        assertEquals(2, ShadowNativeEngine.received.size());
        assertTrue(NativeEngine.nativeIsGameRunning());
    }

    @Test
    public void surfaceChangesReachTheEngine() throws Exception {
        play();
        SurfaceHolder holder = createSurface();
        activity.surfaceChanged(holder, 0, 320, 470);
        activity.surfaceDestroyed(holder);
        assertEquals(Arrays.asList(engineStart("vulkan"), "surfaceRecreated 1280x720", "surfaceChanged 470x320",
                "surfaceDestroyed"), ShadowNativeEngine.received);
    }

    @Test
    public void playExportsTheLogToDownloads() throws Exception {
        Uri export = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        copiedGameFolder();
        launch();
        shadowOf(activity.getContentResolver()).registerOutputStream(export, file);
        createSurface();
        button("PLAY").performClick();
        waitUntil(() -> file.size() > 0 && ShadowToast.showedToast("Logs saved to Downloads/projectigi_logs.txt"));

        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertTrue(file.toString(StandardCharsets.UTF_8).contains("I/TaldeLio: Calling nativeStartGame: 470x320"));
    }
}
