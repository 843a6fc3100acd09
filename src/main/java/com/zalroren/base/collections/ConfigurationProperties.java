package com.zalroren.base.collections;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.TreeMap;

/**
 * Two-level (section, key) configuration read from INI text: <code>[Section]</code> lines,
 * <code>key=value</code> lines and <code>;</code> or <code>#</code> comment lines.
 * Section and key names are matched without regard to case.
 */
public class ConfigurationProperties {
    private Map<String, Map<String, String>> sections = newMap();

    public ConfigurationProperties() {
        super();
    }

    /**
     * Replaces the whole configuration with the INI text read from <code>in</code>.
     * The previous contents stay in place if reading fails.
     */
    public void load(Reader in) throws IOException {
        Map<String, Map<String, String>> loaded = newMap();
        Map<String, String> section = sectionIn(loaded, "");
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
                continue;
            int close = line.indexOf(']');
            if (line.startsWith("[") && close > 0) {
                section = sectionIn(loaded, line.substring(1, close).trim());
            } else {
                int equals = line.indexOf('=');
                if (equals > 0)
                    section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        synchronized (this) {
            sections = loaded;
        }
    }

    /**
     * Returns the value of <code>key</code> in <code>section</code>, or null when absent.
     */
    public synchronized String getProperty(String section, String key) {
        Map<String, String> entries = sections.get(section);
        return entries == null ? null : entries.get(key);
    }

    /**
     * Returns the value of <code>key</code> in <code>section</code>, or
     * <code>defaultValue</code> when absent.
     */
    public String getProperty(String section, String key, String defaultValue) {
        String value = getProperty(section, key);
        return value == null ? defaultValue : value;
    }

    /**
     * Reads true/yes/y/on/1 or false/no/n/off/0; anything else gives <code>defaultValue</code>.
     */
    public boolean getBooleanProperty(String section, String key, boolean defaultValue) {
        String value = getProperty(section, key, "").toLowerCase();
        if (value.equals("true") || value.equals("yes") || value.equals("y")
                || value.equals("on") || value.equals("1"))
            return true;
        if (value.equals("false") || value.equals("no") || value.equals("n")
                || value.equals("off") || value.equals("0"))
            return false;
        return defaultValue;
    }

    /**
     * Returns the value as an int, or <code>defaultValue</code> when absent or not a number.
     */
    public int getIntegerProperty(String section, String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(section, key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Changes (or adds) a value of the running configuration.
     */
    public synchronized void setProperty(String section, String key, String value) {
        sectionIn(sections, section).put(key, value);
    }

    /**
     * Returns a copy of the entries of <code>section</code> (empty when absent).
     */
    public synchronized Map<String, String> getSection(String section) {
        Map<String, String> copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> entries = sections.get(section);
        if (entries != null)
            copy.putAll(entries);
        return copy;
    }

    private static Map<String, Map<String, String>> newMap() {
        return new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
    }

    private static Map<String, String> sectionIn(Map<String, Map<String, String>> map, String name) {
        Map<String, String> section = map.get(name);
        if (section == null) {
            section = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            map.put(name, section);
        }
        return section;
    }
}
