package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taldelio.stubs.ShadowNativeEngine;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LifecycleTest extends AppTestBase {
    @Test
    public void quittingInsideTheGameClosesTheApp() throws Exception {
        play();
        Thread.sleep(700); // the watcher has seen the engine running
        ShadowNativeEngine.quitGame();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void pauseSendsABackTapAndDestroyShutsTheEngineDown() throws Exception {
        play();
        controller.pause();
        idle(50);
        controller.stop().destroy();
        List<String> received = ShadowNativeEngine.received;
        assertEquals(Arrays.asList("key 4 true", "key 4 false", "shutdown"), received.subList(1, received.size()));
        assertFalse(NativeEngine.nativeIsGameRunning());
    }
}
