package cl.solnoria.arsdoc.common;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

public class AppConfig {

    static Logger logger = Logger.getLogger(AppConfig.class);

    private static AppConfig instance = new AppConfig();

    /** Path of the settings file that appInit found on the classpath. */
    public String settingsFileName;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Finds the settings file of that name on the classpath and keeps its path in settingsFileName.
     */
    public void appInit(String name) {
        URL url = AppConfig.class.getClassLoader().getResource(name);
        try {
            settingsFileName = new File(url.toURI()).getPath();
        } catch (Exception ex) {
            logger.error(new StringBuffer("AppConfig: no se encuentra ").append(name).toString(), ex);
        }
    }
}
