package com.zalroren.base.core;

/**
 * Application life cycle: start-up, shut-down (which announces "Appl Shutdown"
 * to the registered listeners) and abort.
 */
public abstract class ResApplication {
    protected ResApplication() {
    }

    /**
     * Start-up hook; subclasses extend it to prepare their components.
     */
    protected void initiateStartup() {
    }

    /**
     * Announces the shut-down to the "Appl Shutdown" listeners, then finishes it.
     */
    protected void initiateShutdown(int reason) {
        ResSystem.signalClosing();
        finalShutdown(reason);
    }

    /**
     * Signals that the shut-down has completed and ends the process with <code>returnCode</code>.
     */
    public void finalShutdown(int returnCode) {
        ResSystem.signalSystemShutdownCompleted();
        System.exit(returnCode);
    }

    /**
     * Abandons a failed start-up.
     */
    protected void abort(int code) {
        ResSystem.signalSystemInitializationFailed();
        finalShutdown(code);
    }
}
