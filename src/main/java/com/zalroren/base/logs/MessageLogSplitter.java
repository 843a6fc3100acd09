/*
 * Forwards each MessageLog call, with the same arguments, to the first log and then to the second.
 * If the first log throws, the second is not called for that entry.
 */
package com.zalroren.base.logs;

/**
 * Message log that passes every entry on to two logs.
 */
public class MessageLogSplitter implements MessageLog {
    /**
     * Neither log is checked for null, so a null log fails with a NullPointerException only when
     * an entry is passed on.
     */
    private final MessageLog first;
    private final MessageLog second;

    public MessageLogSplitter(MessageLog first, MessageLog second) {
        this.first = first;
        this.second = second;
    }

    public void note(String text) {
        first.note(text);
        second.note(text);
    }

    public void note(String severity, String messageId, String text) {
        first.note(severity, messageId, text);
        second.note(severity, messageId, text);
    }

    public void note(String severity, String messageId, String text, String extra) {
        first.note(severity, messageId, text, extra);
        second.note(severity, messageId, text, extra);
    }

    public void reportException(Throwable t, String context) {
        first.reportException(t, context);
        second.reportException(t, context);
    }

    public void bulkNote(String text) {
        first.bulkNote(text);
        second.bulkNote(text);
    }
}
