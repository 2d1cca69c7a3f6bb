package com.taldelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.taldelio.stubs.ShadowNativeEngine;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherActivityShowsThePanelAndExtractsTheAssets() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.taldelio.app");
        List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pm.getPackageInfo("com.taldelio.app", PackageManager.GET_PERMISSIONS).requestedPermissions);

        launch();
        for (String label : new String[] {"I.G.I. 2: COVERT STRIKE", "GAME FOLDER", "SELECT GAME FOLDER", "RENDERER",
                "VULKAN", "WEBGPU", "PLAY", SELECT}) {
            assertNotNull(label, find(label));
        }
        assertFalse(button("PLAY").isEnabled());
        ImageView background = find(activity.getWindow().getDecorView(),
                v -> v instanceof ImageView && !(v instanceof ImageButton));
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        View socials = find(activity.getWindow().getDecorView(), v -> v instanceof ImageButton);
        assertEquals(View.VISIBLE, socials.getVisibility());

        File files = filesDir();
        assertTrue(new File(files, ".installed_v22_perm_on_start").isFile());
        assertTrue(new File(files, "managed/STAND-IN-managed-assemblies.txt").isFile());
        assertTrue(new File(files, "Assets/menu_images/igi2-loading.png").isFile());
        assertTrue(new File(files, "managed/Assets/menu_images/igi2-loading.png").isFile());
        assertTrue(new File(files, "Assets/menu_images/igi2-loading-title.jpg").isFile());
        assertTrue(ShadowNativeEngine.received.isEmpty());
    }

    @Test
    public void laterStartsSyncTheAssetsInsteadOfExtractingThem() throws Exception {
        launch();
        File managed = new File(filesDir(), "managed/STAND-IN-managed-assemblies.txt");
        managed.delete();
        launch();
        assertTrue(managed.isFile());
        long extractions = ShadowLog.getLogsForTag("TaldeLio").stream()
                .filter(log -> log.msg.startsWith("Extracting managed assets")).count();
        assertEquals(1, extractions);
    }

    @Test
    public void failedExtractionIsShownAndKeepsPlayOff() throws Exception {
        File files = filesDir();
        files.delete();
        assertTrue(files.createNewFile());
        launch();
        assertNotNull(find("Extraction error: "));
        assertFalse(button("PLAY").isEnabled());
        assertFalse(new File(files, ".installed_v22_perm_on_start").exists());
    }
}
