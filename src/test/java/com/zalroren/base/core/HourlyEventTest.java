/*
 * Checks event delivery through ResSystem's event manager. A class registered with
 * StaticEventRegistrant receives posted events through its public static staticNotify, and a class
 * without that method is refused at construction. signalClosing delivers "Appl Shutdown" to an
 * anonymous EventRegistrant registered only as a weak interest.
 */
package com.zalroren.base.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Events reaching registered classes (staticNotify) and registrant objects (notify).
 */
public class HourlyEventTest {
    static int hours;
    static String lastEvent;

    public static void staticNotify(EventInformation event) {
        if (event.name.equals("ClockTicker: Hour"))
            hours++;
        lastEvent = event.name;
    }

    @Test
    public void hourlyTickReachesStaticNotify() throws Exception {
        new StaticEventRegistrant(HourlyEventTest.class).registerInterest("ClockTicker: Hour");
        // hours is static and shared by every test, so the check is relative to its value before
        // posting.
        int before = hours;
        ResSystem.getEvents().postEvent(EventManager.HOUR);
        assertEquals(before + 1, hours);
        assertEquals("ClockTicker: Hour", lastEvent);
    }

    @Test(expected = NoSuchMethodException.class)
    public void classWithoutStaticNotifyIsRejected() throws Exception {
        // String declares no static notify method, so the constructor is expected to throw
        // NoSuchMethodException.
        new StaticEventRegistrant(String.class);
    }

    @Test
    public void closingDeliversApplShutdownToWeakInterests() {
        final int[] calls = new int[1];
        EventRegistrant listener = new EventRegistrant() {
            public void notify(EventInformation info) {
                if (info.name.equals("Appl Shutdown"))
                    calls[0]++;
            }
        };
        ResSystem.getEvents().registerWeakInterest("Appl Shutdown", listener);
        ResSystem.signalClosing();
        assertEquals(1, calls[0]);
    }
}
