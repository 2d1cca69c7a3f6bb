package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.taldelio.stubs.FolderDocumentsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class GameFolderTest extends AppTestBase {
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    private void relaunchExpecting(String status) throws Exception {
        launch();
        assertNotNull(status, find(status));
        assertEquals(READY.equals(status), button("PLAY").isEnabled());
    }

    @Test
    public void startupCheckEnablesPlayOnlyForAMatchingCopy() throws Exception {
        File game = copiedGameFolder();
        File manifest = new File(game, ".projectigi_copy_manifest");
        relaunchExpecting(READY);

        write(new File(game, "igi2.exe"), new byte[9]);
        relaunchExpecting(SELECT);
        write(new File(game, "igi2.exe"), new byte[10]);

        write(new File(game, "common/sounds.res"), ilff(301, 300));
        relaunchExpecting(SELECT);
        write(new File(game, "common/sounds.res"), ilff(300, 300));

        write(manifest, "\n\n".getBytes(StandardCharsets.UTF_8));
        relaunchExpecting(SELECT);
        manifest.delete();
        relaunchExpecting(SELECT);

        copiedGameFolder();
        new File(game, "missions").delete();
        new File(game, "igi2.exe").delete();
        write(manifest, "common/sounds.res\t300\n".getBytes(StandardCharsets.UTF_8));
        relaunchExpecting(SELECT);
    }

    private void pick(File folder) throws Exception {
        launch();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);

        button("SELECT GAME FOLDER").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = FolderDocumentsProvider.treeUri(folder);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        waitUntil(() -> find("VERIFYING") == null && find("COUNTING") == null && find("INSTALLING") == null);
    }

    @Test
    public void pickedFolderIsCopiedCheckedAndEnablesPlay() throws Exception {
        File source = device.newFolder("IGI2");
        write(new File(source, "IGI2.EXE"), new byte[1000]);
        write(new File(source, "common/maps/level.res"), ilff(2000, 2048));
        write(new File(source, "missions/m1/objects.qvm"), "objects".getBytes(StandardCharsets.UTF_8));
        write(new File(source, "menusystem/intro.txt"), new byte[0]);
        pick(source);

        assertNotNull(find(READY));
        assertTrue(button("PLAY").isEnabled());
        File game = new File(filesDir(), "Project IGI 2");
        assertEquals(2048, new File(game, "common/maps/level.res").length());
        assertEquals("objects", new String(Files.readAllBytes(new File(game, "missions/m1/objects.qvm").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("IGI2.EXE\t1000\ncommon/maps/level.res\t2048\nmenusystem/intro.txt\t0\nmissions/m1/objects.qvm\t7\n",
                new String(Files.readAllBytes(new File(game, ".projectigi_copy_manifest").toPath()),
                        StandardCharsets.UTF_8));
    }

    @Test
    public void badFoldersAreRefused() throws Exception {
        File tooFew = device.newFolder("tooFew");
        write(new File(tooFew, "common/a.res"), new byte[4]);
        write(new File(tooFew, "readme.txt"), new byte[4]);
        pick(tooFew);
        assertNotNull(find("INVALID GAME FOLDER"));
        assertFalse(new File(filesDir(), "Project IGI 2").exists());

        File truncated = device.newFolder("truncated");
        write(new File(truncated, "igi2.exe"), new byte[8]);
        write(new File(truncated, "common/big.res"), ilff(5000, 100));
        copiedGameFolder();
        pick(truncated);
        assertNotNull(find("COPY ERROR: Incomplete file in the picked folder: common/big.res claims 5000 bytes"));
        File game = new File(filesDir(), "Project IGI 2");
        assertFalse(new File(game, ".projectigi_copy_manifest").exists());
        assertFalse(new File(game, "common/big.res").exists());
        assertFalse(new File(game, "common/big.res.tmpcopy").exists());
        assertFalse(button("PLAY").isEnabled());

        pick(new File(device.getRoot(), "unplugged"));
        assertNotNull(find("INVALID FOLDER SELECTED"));
    }
}
