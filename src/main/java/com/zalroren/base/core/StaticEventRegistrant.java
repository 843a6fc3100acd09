/*
 * Adapts a class with a static handler to the EventRegistrant interface: the constructor looks up
 * the method once, registerInterest subscribes this adapter with the system event manager, and
 * each delivered event is forwarded by reflection.
 */
package com.zalroren.base.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Lets a class receive events: they are passed to its
 * <code>public static void staticNotify(EventInformation)</code>.
 */
public class StaticEventRegistrant implements EventRegistrant {
    private final Method staticNotify;

    /**
     * @throws NoSuchMethodException if <code>target</code> has no public static staticNotify(EventInformation)
     */
    public StaticEventRegistrant(Class<?> target) throws NoSuchMethodException {
        staticNotify = target.getMethod("staticNotify", EventInformation.class);
        if (!Modifier.isStatic(staticNotify.getModifiers()))
            throw new NoSuchMethodException(target.getName() + ".staticNotify is not static");
    }

    public void registerInterest(String eventName) {
        ResSystem.getEvents().registerInterest(eventName, this);
    }

    public void notify(EventInformation info) {
        try {
            // The receiver is null because the method is static; exceptions thrown inside it are
            // unwrapped and logged with their real cause, so they do not reach EventManager's
            // delivery loop.
            staticNotify.invoke(null, info);
        } catch (InvocationTargetException e) {
            ResSystem.getLog().reportException(e.getCause(), "in " + staticNotify);
        } catch (IllegalAccessException e) {
            ResSystem.getLog().reportException(e, "calling " + staticNotify);
        }
    }
}
