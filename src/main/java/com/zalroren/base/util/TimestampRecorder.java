package com.zalroren.base.util;

/**
 * Marker for objects that record timestamps of transaction events.
 */
public interface TimestampRecorder {
}
