package com.zalroren.base.core;

import com.zalroren.base.collections.ConfigurationProperties;

/**
 * A component with a start-up task, run by {@link SystemInitializer}.
 */
public interface SystemInitializationTask {
    /**
     * @return false if the task failed
     */
    boolean performSystemInitializationTask(ConfigurationProperties config);
}
