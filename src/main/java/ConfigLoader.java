/*
 * Loads settings from config.properties in the working directory and ensures log4j has at least
 * one appender.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class ConfigLoader {
    private static final Logger log = Logger.getLogger(ConfigLoader.class);

    public static Properties loadConfig() {
        Properties config = new Properties();
        try (InputStream input = new FileInputStream("config.properties")) {
            config.load(input);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        // fall back to a console appender when no logging is configured
        final Enumeration<Appender> apdList = Logger.getRootLogger().getAllAppenders();
        // BasicConfigurator adds a console appender to the root logger.
        if (!apdList.hasMoreElements())
            BasicConfigurator.configure();

        return config;
    }
}
