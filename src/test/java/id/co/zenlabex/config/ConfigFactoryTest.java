/*
 * Checks ConfigFactory.getConfig: the same URL gives the same Config until the file's modification
 * time passes the Config's timestamp. Properties passed on a load fill ${...} placeholders for
 * that load only, and a missing file raises an IOException whose message names the URL in
 * brackets.
 */
package id.co.zenlabex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Test;

public class ConfigFactoryTest {

    @Test
    public void cachesReloadsAndFillsProperties() throws Exception {
        String url = "file://src/test/resources/codex-lazy.xml";
        assertSame(ConfigFactory.getConfig(null, url), ConfigFactory.getConfig(null, url));

        File tmp = File.createTempFile("config", ".xml");
        tmp.deleteOnExit();
        Files.copy(Paths.get("src/test/resources/codex-lazy.xml"), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String tmpUrl = "file://" + tmp.getPath();
        Properties props = new Properties();
        props.setProperty("who", "me");
        Config c = ConfigFactory.getConfig(null, tmpUrl, props);
        assertEquals("me", c.getStringValue("/*/attribute[@id='who']"));
        assertSame(c, ConfigFactory.getConfig(null, tmpUrl));
        // Moving the file's time 10 s past the loaded timestamp makes the next call reload, and
        // without props that reload keeps the literal "${who}".
        tmp.setLastModified(c.getTimestamp() + 10000);
        Config reloaded = ConfigFactory.getConfig(null, tmpUrl);
        assertNotSame(c, reloaded);
        assertEquals("${who}", reloaded.getStringValue("/*/attribute[@id='who']"));

        try {
            ConfigFactory.getConfig(null, "file://no/such.xml");
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage().contains("[file://no/such.xml]"));
        }
    }
}
