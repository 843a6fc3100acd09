package com.zalroren.esb.socket.base;

import com.zalroren.esb.base.ListenerProcessor;

import java.net.Socket;

/*--------------------------------------------------------------*/
/** Handles a connection accepted by a <code>SocketListener</code>. */
public interface SocketHandler {
    /*--------------------------------------------------------------*/
    /** @see SocketListener#pause() */
    public void pause();
    /*--------------------------------------------------------------*/
    /** Invoked by a SocketListener on receiving a client connection. */
    public void handleConnection(Socket socket, SocketListener listener, ListenerProcessor theProcessor, String section);
    }
