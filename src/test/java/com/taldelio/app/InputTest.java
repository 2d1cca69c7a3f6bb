package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taldelio.stubs.ShadowNativeEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class InputTest extends AppTestBase {
    private List<String> receivedSince(Runnable input) {
        int before = ShadowNativeEngine.received.size();
        input.run();
        List<String> all = ShadowNativeEngine.received;
        return all.subList(before, all.size());
    }

    private static MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i * 3;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 * (i + 1);
            coords[i].y = 50;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void touchesReachTheEngineWithTheirPointerIds() throws Exception {
        play();
        SurfaceView surface = find(activity.getWindow().getDecorView(), v -> v instanceof SurfaceView);
        assertEquals(Arrays.asList("touch 0 0 10.0 20.0", "touch 1 0 10.0 20.0",
                "touch 5 3 200.0 50.0", "touch 2 0 100.0 50.0", "touch 2 3 200.0 50.0"), receivedSince(() -> {
                    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
                    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
                    surface.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN
                            | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
                    surface.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE));
                }));
    }

    @Test
    public void keysAndBackPressReachTheEngine() throws Exception {
        play();
        KeyEvent any = new KeyEvent(KeyEvent.ACTION_DOWN, 0);
        assertEquals(Arrays.asList("key 68 true", "key 68 false", "key 51 true"), receivedSince(() -> {
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, any));
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_GRAVE, any));
            assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_GRAVE, any));
            activity.onKeyDown(KeyEvent.KEYCODE_W, any);
        }));
        assertEquals(Arrays.asList("key 4 true", "key 4 false"), receivedSince(() -> {
            activity.onBackPressed();
            idle(50);
        }));
    }

    @Test
    public void softKeyboardFollowsTheEngineAndCarriesText() throws Exception {
        play();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowNativeEngine.requestKeyboard(true);
        idle(250);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        EditText field = find(activity.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals(Arrays.asList("text ab", "text c", "key 67 true", "key 67 false", "key 67 true", "key 67 false"),
                receivedSince(() -> {
                    field.setText("ab");
                    field.setText("abc");
                    field.setText("a");
                    field.setText("xy");
                }));

        // Back only closes the keyboard while it is shown, and clears the engine's request; the
        // engine keeps the text.
        assertEquals(Collections.emptyList(), receivedSince(activity::onBackPressed));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(NativeEngine.nativeIsKeyboardRequested());

        ShadowNativeEngine.requestKeyboard(true);
        idle(250);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        ShadowNativeEngine.requestKeyboard(false);
        idle(250);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void gyroscopeTurnsRatesIntoAngles() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        play();
        SensorManager activitySensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(Arrays.asList("gyro -0.01 0.02"), receivedSince(() -> {
            for (long timestamp : new long[] {1_000_000_000L, 1_005_000_000L, 1_305_000_000L}) {
                shadowOf(activitySensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(gyro).setTimestamp(timestamp).setValues(new float[] {2f, -4f, 0f}).build());
            }
        }));
    }
}
