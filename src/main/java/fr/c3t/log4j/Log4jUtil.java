/*
 * Sets up log4j at startup. A properties file in the config directory, when present, configures
 * everything. Otherwise, a file appender with a timestamped pattern is added to the logger of the
 * given package.
 */
package fr.c3t.log4j;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class Log4jUtil {
    private static Logger logger = Logger.getLogger(Log4jUtil.class);

    private Log4jUtil() {
    }

    /**
     * Configures log4j from configDir/configFile when it exists; else the package logs into
     * logsDir/logFile.
     */
    public static void initLog4j(String logsDir, String logFile, String configDir, String configFile, Package logged) {
        File config = new File(configDir, configFile);
        // Returning here skips the appender, so the properties file alone decides where that
        // package logs.
        if (config.exists()) {
            PropertyConfigurator.configure(config.getPath());
            return;
        }
        try {
            Logger.getLogger(logged.getName()).addAppender(new FileAppender(
                    new PatternLayout("%d %-5p %c{1} - %m%n"), new File(logsDir, logFile).getPath()));
        } catch (IOException e) {
            logger.error("cannot log into " + logsDir + "/" + logFile + " ?!", e);
        }
    }
}
