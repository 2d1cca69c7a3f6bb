// Stand-in for the phone's home screen, run by the README's start command: it resolves the
// launcher activity that the app's manifest names, creates and resumes it as a tap on the app's
// icon does, and prints what the screen shows once the app's start-up has settled.
package com.taldelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's launcher activity through Robolectric, idles the main looper until the printed
 * screen text has stayed unchanged for ten 100 ms polls, and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    @Test
    public void tapTheAppIcon() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(phone.getPackageName());
        // Launches only the first match, whereas a phone's home screen shows an icon for each
        // launcher activity.
        ActivityInfo launcher = phone.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();

        String screen = "";
        for (int unchanged = 0; unchanged < 10; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder shown = new StringBuilder();
            describe(activity.getWindow().getDecorView(), shown);
            unchanged = shown.toString().equals(screen) ? unchanged + 1 : 0;
            screen = shown.toString();
        }
        System.out.println("Screen of " + launcher.name + ":\n" + screen);
    }

    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            shown.append(view instanceof Button ? "  [" + text + "]" + (view.isEnabled() ? "" : " (disabled)")
                    : "  " + text).append('\n');
        } else if (view.getContentDescription() != null) {
            shown.append("  [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
