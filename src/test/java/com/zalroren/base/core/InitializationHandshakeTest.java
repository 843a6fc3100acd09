/*
 * Exercises the start-up hand-shake in ResSystem. A node thread signals completion or failure
 * after a delay, while the test thread, like the shell, blocks in waitForSystemInitialization and
 * then reads whether initialization completed. The reset comes before the node thread starts so
 * that a signal left from an earlier run is cleared.
 */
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
        assertTrue(startNode(true, 200));
    }

    @Test(timeout = 5000)
    public void shellSeesTheNodeFail() throws Exception {
        assertFalse(startNode(false, 200));
    }

    @Test(timeout = 5000)
    public void firstSignalAfterResetCounts() throws Exception {
        ResSystem.signalSystemInitializationReset();
        assertFalse(ResSystem.hasSystemInitializationCompleted());
        // After a reset only the first signal counts. The failure arrives first, so the later
        // completion is ignored and the wait returns with completion still false.
        ResSystem.signalSystemInitializationFailed();
        ResSystem.signalSystemInitializationCompleted();
        ResSystem.waitForSystemInitialization();
        assertFalse(ResSystem.hasSystemInitializationCompleted());
        // With a zero delay the signal can arrive before or after the wait begins; both orders
        // must give true.
        assertTrue(startNode(true, 0));
    }

    /** Resets, starts a node thread that signals after the delay, waits as the shell does; tells whether it completed. */
    private static boolean startNode(final boolean succeed, final long delayMillis) {
        ResSystem.signalSystemInitializationReset();
        new Thread(new Runnable() {
            public void run() {
                ResSystem.sleepForMilliseconds(delayMillis);
                if (succeed)
                    ResSystem.signalSystemInitializationCompleted();
                else
                    ResSystem.signalSystemInitializationFailed();
            }
        }, "ServiceNode-test").start();
        ResSystem.waitForSystemInitialization();
        return ResSystem.hasSystemInitializationCompleted();
    }
}
