package com.zalroren.esb.socket.base;

import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.EventRegistrant;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.ListenerProcessor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/*--------------------------------------------------------------*/
/** Listens on a server socket and hands each accepted connection to a new handler.
 * Each instance of a <code>SocketListener</code> runs its own thread.
 * <p>
 * The configuration property named by the listener name, in the listener's section,
 * holds the comma-separated list of ports; the listener is enabled when its port
 * is the first in that list. <br>
 * The section can also hold the following parameters: <br>
 * <ul>
 * <li>Timeout - Server socket timeout in milliseconds. After this elapses, listening resumes. Default is 5,000.
 * <li>AnnounceClientConnections - Whether clients are announced. Default is False.
 * </ul>
 * @see SocketHandler
 * @see ListenerProcessor */
public class SocketListener implements EventRegistrant, java.lang.Runnable {

    /** Config section name and base */
    private String configKey;

    /** The class that actually processes the stuff */
    private ListenerProcessor processor = null;
    ServerSocket serverSocket;
    Thread thread;
    private Class handlerClass = null;
    /**
     * Every handler from createHandler or addHandler stays here until removeHandler; pause() walks
     * this list.
     */
    Vector handlers = new Vector(10);
    private boolean accepting = true;
    private int timeout = 5000; // all in milliseconds
    private boolean announceClients = false;

    public static final String LISTENING_CODE = "SOCKL001";
    public static final String SECURITY_REJECT_CODE = "SOCKL002";
    public static final String SPAWN_FAILURE_CODE = "SOCKL003";
    public static final String IO_ERROR_CODE = "SOCKL004";
    public static final String PROCESSOR_FAILURE_CODE = "SOCKL005";

    
    public static final String SERVER_CONNECTION_CODE = "SRVCON98";
    private boolean closing = false;
	private String listenerName;
    private boolean keepAlive = true;

    // True when this listener's port is the first one in its configured port list
    private boolean enabled = true;

/*--------------------------------------------------------------*/
/** Constructor.
 * @param configKey name of the section of the configuration file controlling the connection.
 * @param listenerProcessor client-specific logic to be executed against received data.
 * @param listenerSectionName not used.
 * @param port the server port on which listening will take place.
 * @param listenerName the name in the config file of the set of ports which this listener will belong to
 * @param listenerClass the handler class; must implement <code>SocketHandler</code>.
 * @throws IllegalArgumentException if a listener on <code>port</code> already exists, if the handler
 * class cannot be used, or if the server socket cannot be created. */
public SocketListener(String configKey,
	     ListenerProcessor listenerProcessor,
	     String listenerSectionName,
	     int port,
	     String listenerName,
	     Class		listenerClass) {
    
    if (isPortInUse(port)) {
    	throw new java.lang.IllegalArgumentException("Listener already exists on port " + String.valueOf(port));
    }

    this.configKey = configKey;
    processor = listenerProcessor;
    setHandlerClass(listenerClass);

    try{
    	// This instance only checks that the class can be created and cast; it is discarded, and
    	// createHandler makes a fresh one per connection.
    	SocketHandler handler = (SocketHandler) listenerClass.newInstance();
    } catch (ClassCastException e) {
	throw new IllegalArgumentException("SocketListener was passed a class which does not implement SocketHandler" + listenerClass.getName());        
    } catch( Throwable t ) {
        String msg = "SocketListener was passed a SocketHandler class which could not be instantiated";
        ResSystem.getLog().reportException(t, msg);
        throw new IllegalArgumentException( msg );
    }
	setListenerName(listenerName);
    
    // get the port section
    String listeningPortsSection = ResSystem.getConfig().getProperty(configKey, listenerName);
    
    String[] listeningPorts = StringFunctions.asArrayOfStrings(listeningPortsSection, ",", false);
    // The property must exist and its first entry must be numeric, or this throws; only the
    // listener on the first listed port is enabled, though the others still open their sockets.
    this.enabled = port == Integer.parseInt(listeningPorts[0]);

    // Set "this" socket listener timeout
    try {
    	// Timeout is in milliseconds, defaults to 5000, and governs only how long accept blocks;
    	// accepted sockets use the timeout field instead.
    	int timeoutSeconds = ResSystem.getConfig().getIntegerProperty(configKey, "Timeout", timeout);

        serverSocket = new ServerSocket(port);
        serverSocket.setSoTimeout(timeoutSeconds);
        ResSystem.getLog().note( "I",
                                 LISTENING_CODE,
                                 listenerName + " server listening on port: " + serverSocket.getLocalPort() );
    } catch( IOException e ) {
        throw new IllegalArgumentException("Failed to create socket on port " + String.valueOf(port) );
    }

    // get told about application shutdown
    ResSystem.getEvents().registerWeakInterest( "Appl Shutdown", this );
    
}
/*--------------------------------------------------------------*/
/** Returns the processor for all connections on this listener. */
public ListenerProcessor getProcessor() {
    return processor;
}
/*--------------------------------------------------------------*/
public synchronized void resume() {
    // Lock the thread and resume it
    accepting = true;
    // Wakes run() if it is idling in wait().
    notifyAll();
}
/*--------------------------------------------------------------*/
public void addHandler(SocketHandler handler) {
    getHandlers().addElement(handler);
}

/*--------------------------------------------------------------*/
public boolean isAnnounceClients() {
	// Re-read from configuration on every call, so a value from setAnnounceClients lasts only
	// until the next call.
	announceClients = ResSystem.getConfig().getBooleanProperty(configKey, "AnnounceClientConnections", false);
	return announceClients;
}

/*--------------------------------------------------------------*/
/** Returns the keep-alive flag.
 * @see #setKeepAlive(boolean) */

public boolean isKeepAlive() {
    return keepAlive;
}
/*--------------------------------------------------------------*/
public SocketHandler createHandler() {
    SocketHandler handler = null;
    try {
        handler = (SocketHandler)handlerClass.newInstance();
    } catch (Exception ex) {
        String msg = "Unexpected exception while creating a SocketHandler";
        ResSystem.getLog().reportException(ex, msg);
        throw new java.lang.RuntimeException(msg);
    }
    // Kept so pause() can reach it; nothing here removes it when its connection ends.
    getHandlers().addElement(handler);
    return handler;
}
/*--------------------------------------------------------------*/
/** Stops accepting connections and pauses all handlers. */
public synchronized void pause() {
    // Lock the thread and suspend it
    accepting = false;
    // A waiting run() wakes, sees that accepting is still false and waits again.
    notifyAll(); // in case run is waiting
    Enumeration enumeration = getHandlers().elements();
    while( enumeration.hasMoreElements() ) {
        SocketHandler handler = (SocketHandler) enumeration.nextElement();
        handler.pause();
        }
    }
public static String remoteAddress(Socket socket) {
    // Fetch the remote address of the socket
    String address;
    try {
        // Any failure, such as an unconnected socket, yields the placeholder text instead.
        return socket.getInetAddress().getHostAddress();
    } catch( Exception e ) {
        address = "'IP not available'";
        }
    return address;
    }
public String getListenerName() {
	return listenerName;
}
public int getPort() {
    return serverSocket.getLocalPort();
}
public Class getHandlerClass() {
    return handlerClass;
}
public Vector getHandlers() {
    return handlers;
}
/*--------------------------------------------------------------*/
/** Returns <code>true</code> if there is a service listening on this
 * port for a connection.
 * @param port - the port to access.
 * @return <code>true</code> if there is something listening on the connection, or <code>false</code>
 * if it could not be contacted. */
private static boolean isPortInUse( int port ) {
    try {
        // attempt to open a socket on the port. If it works then a
        // service is already listening on it.
        // Assume the socket is on the local machine.
        Socket socket = new Socket("127.0.0.1", port);
        socket.close();
        return true;
    } catch( Exception se ) {
        return false;
        }
    }
/**
 * Needs start() first, because thread is null until then; run() stops at its next interrupt check.
 */
public void halt() {
    // Stop accepting connections
    accepting = false;
    // Interrupt the listener thread so run() ends.
    thread.interrupt();
    }
public boolean isAccepting() {
    return accepting;
    }
public boolean isEnabled() {
	return enabled;
}
public void setEnabled(boolean enabled) {
	this.enabled = enabled;
}
/**
 * Like halt and isInterrupted, valid only after start() or startWithPriority().
 */
public boolean isRunning() {
    return thread.isAlive();
    }
public boolean isInterrupted() {
    return thread.isInterrupted();
    }
/*--------------------------------------------------------------*/
public boolean isClosing() {
	return closing;
}

/*--------------------------------------------------------------*/
/** EventRegistrant method.
 * On application shutdown, shuts the listener down and waits
 * briefly so connections can close. */
public void notify(EventInformation infomation) {
    if( infomation.name.equals("Appl Shutdown") ) {
    	// The pause gives handlers and connections time to close after the server socket is shut.
    	shutdown();
    	// Sleep for a bit so things close
        ResSystem.sleepForMilliseconds( 2000L );
        }
    }
/*--------------------------------------------------------------*/
public void removeHandler(SocketHandler handler) {
    getHandlers().removeElement(handler);
    }
/*--------------------------------------------------------------*/
/** This is where interesting things happen. The thread is started by
 * the <code>start</code> method. <code>accept</code> times out
 * periodically; this allows the thread to either resume accepting
 * or exit. If a connection is successfully received, the <code>
 * handleConnection</code> method of a new handler is then invoked.
 * If a handler cannot be created, or an exception occurs, the connection
 * is closed. */
public void run() {
    SocketHandler handler;
    Socket socket;

    // The accept timeout brings the loop back here regularly, so an interrupt is noticed within
    // one Timeout period even when no client calls.
    while( !thread.isInterrupted() ) {
        socket = null;
        try {
            // Hang out until we're supposed to quit or we can accept a connection
            if( !accepting ) {
                // we're told to idle...
                synchronized( this ) {
                    while( !accepting ) {
                        try {
                            // Catching InterruptedException clears the flag, so it is set again
                            // for the check after the block and for the while condition.
                            wait();
                            } catch( InterruptedException e ) { thread.interrupt(); break; };
                        }
                    }
                // halted while idle: end the thread
                if( thread.isInterrupted() ) break;
                }

            try {
                // Blocks for at most the server socket timeout; the resulting
                // SocketTimeoutException is an InterruptedIOException.
                socket = serverSocket.accept();
                } catch( InterruptedIOException ie ) {
                    // take this as the end of the idle time
                    if( socket != null ) socket.close();
                    socket = null;
                // A plain timeout goes back to the top; if interrupted, control falls to the else
                // branch below with no socket to close.
                if (!thread.isInterrupted()) {
                	continue;
                }
				} catch( SecurityException se ) {
				    if( socket != null ) socket.close();
				    ResSystem.getLog().note( "E",
				                             SECURITY_REJECT_CODE,
				                             "Client call rejected. Security exception: " + se.getMessage() );
				    continue;
				}

            // if the thread isn't interrupted, then process the socket
            if( !thread.isInterrupted() ) {
                try {
                    // Process our side  of the socket connection
                    // Create a new handler each time - could pool
                	socket.setSoTimeout(timeout);
                    // A new handler is made for every connection; the timeout field set just above
                    // bounds reads on the accepted socket.
                    handler = createHandler();
                    // Runs on the listener thread, so no further connection is accepted until this
                    // returns.
                    handler.handleConnection(socket, this, processor, configKey);
                    // These exceptions may occur if the handler cannot be created,
                    // or connection buildup was unsuccessful.
                } catch( IOException e ) {
                    String msg = "Failed spawning a server connection on socket: " + socket;
                    // Only this socket is closed and the loop keeps accepting; one failed
                    // connection does not end the listener.
                    if( socket != null ) socket.close();
                    ResSystem.getLog().note( "E",
                                             SPAWN_FAILURE_CODE,
                                             msg);
                    ResSystem.getLog().reportException(e, msg );
                } catch( Exception e ) {
                    // goes here if processor cannot be constructed
                    String msg = "Failed creating a listener processor";
                    if( socket != null ) socket.close();
                    ResSystem.getLog().note( "E",
                                             PROCESSOR_FAILURE_CODE,
                                             msg);
                    ResSystem.getLog().reportException(e, msg );
                }

                // following if the thread got interrupted just after accepting a connection
            } else {
                // Interrupted right after accept: the client is dropped without a handler.
                if( socket != null ) socket.close();
                }

            } catch( IOException e ) {
                // if the socket closed, then we ignore the error, we've been asked to close.
                // this exception is raised if the main thread closes the socket before we get here
                if (serverSocket.isClosed() ) {
                    DebuggingLog.printError( "SocketListener::run() - Socket is closed." );
                } else { // report the exception
	                String msg = "Error while listening on '" + getListenerName() + "' port: " + getPort() ;
	                ResSystem.getLog().note( "E",
        	                                 IO_ERROR_CODE,
                	                         msg );
        	        ResSystem.getLog().reportException(e, msg );
                }
                break; // exit the thread
            }

        } // end while

    // done with the thread, doesn't matter why, tell the sub threads to shutdown
   	shutdown();
    }

public void setAnnounceClients(boolean announceClients) {
		this.announceClients = announceClients;
}

/** Sets the keep-alive flag. */
public void setKeepAlive(boolean keepAlive) {
	this.keepAlive = keepAlive;
}

private void setListenerName(String listenerName) {
	this.listenerName = listenerName;
}
/*--------------------------------------------------------------*/
public void setClosing(boolean b) {
	closing = b;
}
/*--------------------------------------------------------------*/
private void setHandlerClass(Class handlerClass) {
    this.handlerClass = handlerClass;
}
/*--------------------------------------------------------------*/
/** Shuts down the listener. */
protected void shutdown() {
	// Change state to pause, then close the socket
	pause();
	try {
		// Closing the server socket makes a blocked accept in run() throw, and the loop exits.
		serverSocket.close();
    } catch( IOException e ){
	   	ResSystem.getLog().reportException( e, "Error during socket closure");
	}
		
	// and the thread too
	thread.stop();
}
/*--------------------------------------------------------------*/
/** Starts the service. */
public void start() {
    // Each start makes a new thread over the same server socket; halt, isRunning and isInterrupted
    // use whichever thread was made last.
    thread = new java.lang.Thread(this);
    thread.start();
}
/*--------------------------------------------------------------*/
/** Starts the service.
 * @param threadPriority The priority assigned to the listener thread. */
public void startWithPriority(int threadPriority) {
    thread = new java.lang.Thread(this);
    // Priority must lie between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, or setPriority throws
    // IllegalArgumentException.
    thread.setPriority(threadPriority);
    thread.start();
}

} // end of SocketListener
