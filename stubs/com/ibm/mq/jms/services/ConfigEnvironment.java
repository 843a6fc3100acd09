/*
 * Stand-in for IBM's com.ibm.mq.jms.services.ConfigEnvironment, which the MQ
 * client package served today no longer holds. Written from its one caller
 * (BaseMQ.connect, key qEnableTracing): start() turns on the IBM MQ client trace.
 */
package com.ibm.mq.jms.services;

import com.ibm.mq.MQEnvironment;

public class ConfigEnvironment {

    /** Trace level handed to the IBM client (2 = trace entry, exit and data). */
    private static final int TRACE_LEVEL = 2;

    /**
     * Turns on the IBM MQ client trace.
     */
    public static void start() {
        MQEnvironment.enableTracing(TRACE_LEVEL);
    }
}
