package com.zalroren.base.core;

/**
 * Receiver of named events registered through <code>ResSystem.getEvents()</code>.
 */
public interface EventRegistrant {
    void notify(EventInformation info);
}
