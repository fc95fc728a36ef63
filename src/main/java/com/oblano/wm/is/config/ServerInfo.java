/*
 * Reads the installed server's version from a properties file whose path comes from the
 * "wm.server.init" system property, returning its "application.version" entry. The no-argument
 * form only supplies that path to the path form. A missing property, an unreadable file or an
 * absent key each leave the "6.1" default in place, and read errors are only printed.
 */
package com.oblano.wm.is.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads information about the installed server.
 */
public class ServerInfo {
    // INITIAL PROPERTIES FOR WM SERVER
    private static final String PROPERTY_IS_INIT = "wm.server.init";

    //
    // CONFIGURATION
    //

    public static String getServerVersion() {
        return getServerVersion(System.getProperty(PROPERTY_IS_INIT));
    }

    public static String getServerVersion(String wmInitPropFile) {
        String ret = "6.1"; // hardcoded default

        if (wmInitPropFile != null) {
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(wmInitPropFile);
                props.load(fis);

                String version = props.getProperty("application.version");
                if (version != null) {
                    ret = version;
                }
            }
            catch (IOException ioe) {
                System.err.println(ioe.getMessage());
            }
            finally {
                if (fis != null) {
                    try {
                        // Close failures are swallowed, so they never change the returned version.
                        fis.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }

        return ret;
    }

}
