/*
 * Collects outbound messages as byte arrays in the order they were added; getMessages enumerates
 * the backing Vector itself.
 */
package com.zalroren.esb.appserver;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p/>
 * <code>MessageList</code> holds a list of outbound messages.
 */
public class MessageList {

    private Vector messages = new Vector(5);

    public final void addMessage(byte[] newMessage) {
        messages.addElement(newMessage);
    }    

    public final Enumeration getMessages() { 
        return messages.elements();
    }    

    public final int getMessageCount() {
        return messages.size(); 
    }
}
