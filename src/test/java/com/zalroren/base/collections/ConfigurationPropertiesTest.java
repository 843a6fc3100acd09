/*
 * Loads one fixed INI text before each test and checks ConfigurationProperties against it. The
 * assertions cover section and key lookups that ignore case, defaults for absent keys, boolean and
 * integer parsing with fallbacks, runtime changes through setProperty, and load replacing
 * everything read before. Each test gets a fresh instance, so a setProperty in one test never
 * reaches another.
 */
package com.zalroren.base.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;

/**
 * INI lookups: sections, defaults, missing keys, typed values and runtime changes.
 */
public class ConfigurationPropertiesTest {
    private ConfigurationProperties config;

    @Before
    public void load() throws Exception {
        config = new ConfigurationProperties();
        // The text mixes both comment styles, puts a trailing comment after a section header and
        // has a value holding ';' and '='. The parser must therefore strip comments only in those
        // places and split each entry at its first '='.
        config.load(new StringReader(
                "; comment\n"
                + "# another comment\n"
                + "[System Environment]\n"
                + "WorkPath = /ressoa/servicebus\n"
                + "[Business Domain]   ; trailing comment\n"
                + "AppRegistryKey_1=MBNODE\n"
                + "Empty=\n"
                + "[MBNODE]\n"
                + "qListenerCount=3\n"
                + "TraceOn=true\n"
                + "Broken=x1\n"
                + "Url=http://host:80/a;b=c\n"));
    }

    @Test
    public void looksUpBySectionAndKey() {
        assertEquals("/ressoa/servicebus", config.getProperty("System Environment", "WorkPath"));
        assertEquals("MBNODE", config.getProperty("Business Domain", "AppRegistryKey_1", ""));
        assertEquals("http://host:80/a;b=c", config.getProperty("MBNODE", "Url"));
        // Lower-case section and key names find the same entries as the mixed-case ones.
        assertEquals("MBNODE", config.getProperty("business domain", "appregistrykey_1"));
    }

    @Test
    public void missingKeysGiveNullOrTheDefault() {
        assertNull(config.getProperty("Business Domain", "AppRegistryKey_2"));
        assertNull(config.getProperty("No Such Section", "WorkPath"));
        assertEquals("", config.getProperty("Business Domain", "AppRegistryKey_2", ""));
        // A key present with an empty value yields the empty string, not the default; the default
        // applies only when the key is absent.
        assertEquals("", config.getProperty("Business Domain", "Empty", "default"));
        assertNull(config.getProperty("MBNODE", "Missing", null));
    }

    @Test
    public void parsesBooleansAndIntegers() {
        assertTrue(config.getBooleanProperty("MBNODE", "TraceOn", false));
        assertFalse(config.getBooleanProperty("MBNODE", "Missing", false));
        // For the unparseable "x1" the caller's default comes back: true here, and 7 for the
        // integer lookup below.
        assertTrue(config.getBooleanProperty("MBNODE", "Broken", true));
        assertEquals(3, config.getIntegerProperty("MBNODE", "qListenerCount", 1));
        assertEquals(1, config.getIntegerProperty("MBNODE", "Missing", 1));
        assertEquals(7, config.getIntegerProperty("MBNODE", "Broken", 7));
    }

    @Test
    public void setPropertyChangesTheRunningConfiguration() {
        config.setProperty("MBNODE", "TraceOn", "false");
        config.setProperty("New Section", "Key", "value");
        assertFalse(config.getBooleanProperty("MBNODE", "TraceOn", true));
        assertEquals("value", config.getProperty("New Section", "Key"));
        // setProperty on an unknown section creates it, and its entries print as {Key=value}.
        // getSection on an unknown section gives an empty result rather than null.
        assertEquals("{Key=value}", config.getSection("New Section").toString());
        assertTrue(config.getSection("No Such Section").isEmpty());
    }

    @Test
    public void loadReplacesEverything() throws Exception {
        // Reloading drops every section missing from the new text, so WorkPath from the first load
        // is gone.
        config.load(new StringReader("[MBNODE]\nqListenerCount=5\n"));
        assertEquals(5, config.getIntegerProperty("MBNODE", "qListenerCount", 1));
        assertNull(config.getProperty("System Environment", "WorkPath"));
    }
}
