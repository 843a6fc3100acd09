/*
 * Checks how ResSystem reads the INI file whose path the shell receives. Reloading the same path
 * refreshes the one shared ConfigurationProperties object in place, and a missing path raises
 * FileNotFoundException. initializeFrom also opens log/Message.log under the configured WorkPath.
 * Files live in a TemporaryFolder that JUnit deletes after each test.
 */
package com.zalroren.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.zalroren.NodeTestSupport;
import com.zalroren.base.collections.ConfigurationProperties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading and reloading the INI file named on the command line, and the message log file.
 */
public class ResSystemConfigurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reloadUpdatesTheSameConfiguration() throws Exception {
        File ini = write("environment.ini", "[Business Domain]\nAppRegistryKey_1=MBNODE\n");
        ResSystem.initializeConfigurationFrom(ini.getPath());
        ConfigurationProperties config = ResSystem.getConfig();
        assertEquals("MBNODE", config.getProperty("Business Domain", "AppRegistryKey_1", ""));

        write("environment.ini", "[Business Domain]\nAppRegistryKey_1=SOCKNODE\n");
        ResSystem.initializeConfigurationFrom(ini.getPath());
        // The reload must keep the same instance, so code holding an earlier getConfig result sees
        // the new values.
        assertSame(config, ResSystem.getConfig());
        assertEquals("SOCKNODE", config.getProperty("Business Domain", "AppRegistryKey_1", ""));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsReported() throws Exception {
        ResSystem.initializeConfigurationFrom(new File(folder.getRoot(), "none.ini").getPath());
    }

    @Test
    public void messageLogWritesTimestampedLinesUnderWorkPath() throws Exception {
        // Backslashes become forward slashes, so the path written into the INI text has only '/'
        // separators on every platform.
        String workPath = folder.getRoot().getPath().replace('\\', '/');
        File ini = write("environment.ini", "[System Environment]\nWorkPath=" + workPath + "\n");
        ResSystem.initializeFrom(ini.getPath());
        ResSystem.getLog().note("I", "MB00", "started");
        ResSystem.getLog().reportException(new IllegalStateException("boom"), "during test");

        String text = new String(java.nio.file.Files.readAllBytes(
                new File(folder.getRoot(), "log/Message.log").toPath()), "UTF-8");
        // Each note line starts with a millisecond timestamp, followed by the severity, the
        // message code and the text, separated by single spaces. (?s) lets .* cross the line
        // breaks around that line.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I MB00 started.*"));
        assertTrue(text, text.contains("IllegalStateException: boom"));
        ResSystem.initializeMessageLog();  // releases the file before the folder is deleted
    }

    private File write(String name, String text) throws IOException {
        return NodeTestSupport.write(new File(folder.getRoot(), name), text);
    }
}
