package com.zalroren.base.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start-up hand-shake between the shell thread and a node thread.
 */
public class InitializationHandshakeTest {

    @Test(timeout = 5000)
    public void shellWaitsUntilTheNodeCompletes() throws Exception {
        ResSystem.signalSystemInitializationReset();
        startNode(true, 200);
        ResSystem.waitForSystemInitialization();
        assertTrue(ResSystem.hasSystemInitializationCompleted());
    }

    @Test(timeout = 5000)
    public void shellSeesTheNodeFail() throws Exception {
        ResSystem.signalSystemInitializationReset();
        startNode(false, 200);
        ResSystem.waitForSystemInitialization();
        assertFalse(ResSystem.hasSystemInitializationCompleted());
    }

    @Test(timeout = 5000)
    public void firstSignalAfterResetCounts() throws Exception {
        ResSystem.signalSystemInitializationReset();
        assertFalse(ResSystem.hasSystemInitializationCompleted());
        ResSystem.signalSystemInitializationFailed();
        ResSystem.signalSystemInitializationCompleted();
        ResSystem.waitForSystemInitialization();
        assertFalse(ResSystem.hasSystemInitializationCompleted());

        ResSystem.signalSystemInitializationReset();
        startNode(true, 0);
        ResSystem.waitForSystemInitialization();
        assertTrue(ResSystem.hasSystemInitializationCompleted());
    }

    private static void startNode(final boolean succeed, final long delayMillis) {
        new Thread(new Runnable() {
            public void run() {
                ResSystem.sleepForMilliseconds(delayMillis);
                if (succeed)
                    ResSystem.signalSystemInitializationCompleted();
                else
                    ResSystem.signalSystemInitializationFailed();
            }
        }, "ServiceNode-test").start();
    }
}
