package com.zalroren.base.multilingual;

/**
 * A message text stored in a {@link ResListResourceBundle}, with the number
 * given when it was defined.
 */
public class MLString {

    private final String text;
    private final int number;

    private MLString(String text, int number) {
        this.text = text;
        this.number = number;
    }

    public static MLString define(String text, int number) {
        return new MLString(text, number);
    }

    public String getText() {
        return text;
    }

    public int getNumber() {
        return number;
    }

    public String toString() {
        return text;
    }
}
