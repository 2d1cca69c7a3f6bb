package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.taldelio.stubs.ShadowNativeEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FloatingButtonsTest extends AppTestBase {
    private View socials() {
        return find(activity.getWindow().getDecorView(), v -> v instanceof ImageButton);
    }

    private void assertShown(boolean socials, boolean github, boolean loadGame) {
        idle(250);
        assertEquals(socials ? View.VISIBLE : View.GONE, socials().getVisibility());
        assertEquals(github ? View.VISIBLE : View.GONE, button("GITHUB\nport-repo").getVisibility());
        assertEquals(loadGame ? View.VISIBLE : View.GONE, button("LOAD GAME").getVisibility());
    }

    private void assertOpened(String url) {
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void socialsDialogOpensItsLinksAndClosesByItsX() throws Exception {
        launch();
        assertShown(true, false, false);
        socials().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), "DISCORD").performClick();
        assertFalse(dialog.isShowing());
        assertOpened("https://chat.example/invite/abc123");

        socials().performClick();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), "✕").performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gameScreensShowTheirButtons() throws Exception {
        play();
        assertShown(true, false, true);

        ShadowNativeEngine.showCredits(true);
        assertShown(true, true, false);
        button("GITHUB\nport-repo").performClick();
        assertOpened("https://code.example/sample-dev/port-repo");

        ShadowNativeEngine.showCredits(false);
        assertShown(true, false, true);
        button("LOAD GAME").performClick();
        assertTrue(ShadowNativeEngine.received.contains("openLoadGame"));
        assertShown(false, false, false);
    }
}
