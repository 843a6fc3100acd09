package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.VersionMismatchException;
import com.zalroren.base.util.StringFunctions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/*--------------------------------------------------------------*/
/** Base class for client socket connections. Reads the length header
 * and payload settings from a configuration section. */

public abstract class SocketClient {
    protected Socket socket;
    protected MessageReader reader;
    protected MessageWriter connection;
    protected int retryCount;
    protected boolean connected;
    protected InetAddress address;
    protected int port;
    protected String host;
    private String configKey;
    private boolean binaryPayload;

    /**
     * Static, so setVerbose affects every client at once.
     */
    protected static boolean verbose = false;

    private boolean usesCharacterHeader;

/*--------------------------------------------------------------*/
/** Creates a connection to the given host and port.
 * @param host The IP address of the listening host.
 * @param port The port on which the listening occurs.
 * @param configKey configuration file section name.
 * @throws UnknownHostException if the host is empty or cannot be resolved. */
public SocketClient(String host, int port, String configKey)
throws UnknownHostException, InstantiationException {
    super();
    this.host = host;
    this.port = port;
    // A null or empty host is rejected before any configuration is read or any name lookup is
    // tried.
    if( StringFunctions.isNullOrEmpty(this.host)){
    	throw new java.net.UnknownHostException("Unknown Host: " + this.host + " with Port: " + this.port );
    }
    this.configKey = configKey;
        	
    usesCharacterHeader = ResSystem.getConfig().getBooleanProperty( configKey, "UsesCharacterHeader", false);
	// Only the first comma-separated entry of PayloadType decides this; the payload is binary only
	// when that entry equals "BO", ignoring case.
	binaryPayload = "BO".equalsIgnoreCase(StringFunctions.asArrayOfStrings(ResSystem.getConfig().getProperty(configKey, "PayloadType",""), ",", false)[0]);
    // Lookup is the last step, so an unresolvable host throws after the settings are already
    // loaded.
    address = InetAddress.getByName(this.host);
    }
/*--------------------------------------------------------------*/
/** Creates a connection to the host and port given by the
 * IPAddress and IPPort configuration properties.
 * @param configKey configuration file section name.
 * @throws UnknownHostException if the host is empty or cannot be resolved. */
public SocketClient(String configKey) throws UnknownHostException, InstantiationException {
    super();
    this.host = ResSystem.getConfig().getProperty(configKey, "IPAddress","");
    // IPPort falls back to 2323 when absent; IPAddress has no fallback, so a missing one ends at
    // the empty-host check.
    this.port = ResSystem.getConfig().getIntegerProperty(configKey, "IPPort", 2323);
    if( StringFunctions.isNullOrEmpty(this.host)){
    	throw new UnknownHostException("Unknown Host: " + this.host + " with Port: " + this.port );
    }
    this.configKey = configKey;
        	
    usesCharacterHeader = ResSystem.getConfig().getBooleanProperty( configKey, "UsesCharacterHeader", false );;
	binaryPayload = "BO".equalsIgnoreCase(StringFunctions.asArrayOfStrings(ResSystem.getConfig().getProperty(configKey, "PayloadType",""), ",", false)[0]);
	address = InetAddress.getByName(this.host);
}
/*--------------------------------------------------------------*/
/** Throws a connection exception. */
private void raiseConnectionException() throws com.zalroren.esb.socket.base.SocketBaseException {
    throw new com.zalroren.esb.socket.base.SocketBaseException();
    }
/*--------------------------------------------------------------*/
/** Ensure that we release all resources that we can when finalized.
 */
protected void finalize(){
	// Releases the socket and streams if a caller never called release.
	release();
}
/*--------------------------------------------------------------*/
private void raiseVersionMismatch() throws VersionMismatchException {
    throw new com.zalroren.base.message.common.VersionMismatchException();
    }
/*--------------------------------------------------------------*/
/** Returns <code>true</code> if still connected to the server. */
protected abstract boolean isConnected();
/*--------------------------------------------------------------*/
/** Returns <code>true</code> if the length header is sent as characters. */
protected boolean usesCharacterHeader() {
	return usesCharacterHeader;
}
/*--------------------------------------------------------------*/
/** Creates the length format matching the header setting. */
protected LengthFormat createMessageFormat() {
	// The header setting alone chooses the format; either one is built from the same section name.
	if (usesCharacterHeader()) {
		return new PaddedLengthFormat(configKey);
	}
	return new BinaryLengthFormat(configKey);
}
/*--------------------------------------------------------------*/
protected int getVersion() {
    return 2;
    }
/*--------------------------------------------------------------*/
/** Disconnects from the server. */
protected void release() {
    try {
        // The writer, reader and socket close in that order, and a failure skips the rest; the
        // handler therefore closes the socket again.
        if( connection != null ) connection.close();
        if( reader != null ) reader.close();
        if( socket != null ) socket.close();
    } catch( IOException e ) {
	ResSystem.getLog().reportException(e, "Exception releasing "+ " ClientConnection: "+ e );;
	// closing the socket closes both of its streams
	try { if( socket != null ) socket.close(); } catch( IOException ignored ) {}
    }
    // Fields are cleared even after a failed close, so later calls, including the one from
    // finalize, find nothing to close.
    reader = null;
    connection = null;
    socket = null;
}
/*--------------------------------------------------------------*/
public static void setVerbose(boolean printStuff) {
    verbose = printStuff;
    }
/*--------------------------------------------------------------*/
protected void setUsesCharacterHeader(boolean b) {
	usesCharacterHeader = b;
}
/*--------------------------------------------------------------*/
protected String getConfigKey() {
	return configKey;
}
/*--------------------------------------------------------------*/
protected void setConfigKey(String string) {
	configKey = string;
}
/*--------------------------------------------------------------*/
protected boolean isBinaryPayload() {
	return binaryPayload;
}

protected void setBinaryPayload(boolean binaryPayload) {
	this.binaryPayload = binaryPayload;
}
}
