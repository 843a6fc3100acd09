package com.zalroren.base.core;

/**
 * A named event delivered to the registrants of an {@link EventManager}.
 */
public class EventInformation {
    public final String name;

    EventInformation(String name) {
        this.name = name;
    }
}
