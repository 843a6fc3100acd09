/*
 * A command-line tool that initializes the resource system from the given file. If a connection
 * named ServerUtility opens, it sends one XML message with the AppServerUtility key and the
 * section, property and value joined by commas.
 */
package com.zalroren.esb.startup;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.mq.connector.ConnectorMQ;

/**
 * ServerConfig sends a configuration property update to the app server utility.
 *
 */
public class ServerConfig {

    public static void main(String arguments[]) {
        try {
            // Exactly four arguments are required; otherwise the usage text is printed as the
            // error message.
            if (arguments.length != 4)
                throw new Exception(
                    "Usage: ServerConfig initializationFile sectionName "
                        + "propertyName propertyValue");
            ResSystem.initializeFrom(arguments[0]);

            ConnectorMQ connector = ConnectorMQ.getInstance();
            if (connector.initConnection("ServerUtility")) {
                StringBuffer buf = new StringBuffer();
                buf.append("<ASU><AppUtilityKey>");
                buf.append("AppServerUtility");
                buf.append("</AppUtilityKey><ConfigData>");
                // Arguments are inserted verbatim, with no escaping.
                buf.append(arguments[1]);
                buf.append(",");
                buf.append(arguments[2]);
                buf.append(",");
                buf.append(arguments[3]);
                buf.append("</ConfigData></ASU>");
                connector.send("ServerUtility", buf.toString().getBytes());
            }
        } catch (Exception e) {
            System.out.println("Error in ServerConfig: " + e.getMessage());
        } finally {
        	// Exits with status 0 in every case, including failure, so callers cannot detect
        	// errors from the exit code.
        	System.exit(0);
        }
    }
}
