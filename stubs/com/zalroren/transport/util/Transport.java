/*
 * Plain stand-in for the launcher of the separate transport product
 * (com.zalroren.transport), which is not part of this program. Its one caller is
 * com.zalroren.ua.startup.StartupTransport, which nothing in the bus starts: the UA
 * nodes open their own socket and MQ transports (ServiceNodeApp). start() only notes
 * that the product is absent.
 */
package com.zalroren.transport.util;

import com.zalroren.base.core.ResSystem;

public class Transport {

    /**
     * Starts the transport product; here it only notes that the product is not installed.
     */
    public static void start() {
        ResSystem.getLog().note("W", "TRANS01", "Transport product is not installed; nothing started.");
    }
}
