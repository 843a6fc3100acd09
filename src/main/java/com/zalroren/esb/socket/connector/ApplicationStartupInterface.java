/*
 * Single-method contract for components that run startup work when invoked.
 */
package com.zalroren.esb.socket.connector;

public interface ApplicationStartupInterface {
void startup();
}
