package com.zalroren.esb.appserver;

/**
 *<p> <code>MessagePayload</code> holds the message payload that will be
 * parsed during dispatch policy processing.
 */
public class MessagePayload {

    private byte[] data;
    private String text;

    public MessagePayload(byte[] msgPayload) {
        setData(msgPayload);
    }

    public MessagePayload(String msgPayload) {
        setText(msgPayload);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
