/*
 * A command-line tool that writes wrapper settings adding one native library path and one JVM
 * argument, but only for server versions 8.2 and above. It parses the version from ServerInfo,
 * then needs four arguments: the library path, the JVM arguments, a source properties file and an
 * output file. It scans the source file for the next free entry indices and writes the new entries
 * to the output file. Exit codes 1, 2 and 3 mark a version failure, a wrong argument count and a
 * file error.
 */
package com.oblano.wm.is.config;

import com.oblano.tracy.common.TracyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Writes a wrapper configuration file that adds a native library path and JVM arguments.
 */
public class WrapperBuilder {

    public static void main(String[] args) {
        // check the server version first
        float flMajorVersion = 0.f;

        try {
            // A version with two dots, such as "8.2.1", is not a valid float, so it ends here with
            // exit code 1.
            flMajorVersion = Float.parseFloat(ServerInfo.getServerVersion());
        }
        catch (Throwable t) {
            TracyLog.error("Error getting server version: " + t);
            t.printStackTrace();
            System.exit(1);
        }

        // The "6.1" fallback lands here, so a server with no readable version gets no file
        // written.
        if (flMajorVersion < 8.2f) {
            // do nothing at all in case we know we shouldn't
            return;
        }

        int ARGCOUNT = 4;

        if (args.length != ARGCOUNT) {
            System.err
                    .println("This application accepts exactly four arguments: 1) the native libraries path; 2) arguments to be added to the JVM; 3) the configuration file to scan; and 4) the name of the wrapper file.");
            System.exit(2);
        }
        else {
            String strLibPath = args[0];
            String strAddJVMArgs = args[1];
            // Scanning starts at index 3 for library paths and 5 for additional arguments, so
            // lower free slots are never used.
            int wrapperPropsIndex = ARGCOUNT - 1;
            int addJVMPropsIndex = ARGCOUNT + 1;
            String strSrcPropsFile = args[2];
            String strWrapperFile = args[3];

            try {
                File srcPropsFile = new File(strSrcPropsFile);
                Properties props = new Properties();
                InputStream fis = null;
                try {
                    // general setup
                    fis = new FileInputStream(srcPropsFile);
                    props.load(fis);

                    // get the rightmost index to insert the new entries
                    while (props.getProperty("wrapper.java.library.path." + wrapperPropsIndex) != null)
                        wrapperPropsIndex++;
                    while (props.getProperty("wrapper.java.additional." + addJVMPropsIndex) != null)
                        addJVMPropsIndex++;

                    String LF = System.getProperty("line.separator", "\n");
                    // prepare the file content
                    StringBuffer sbFileContent = new StringBuffer()
                            .append("#encoding=UTF-8")
                            .append(LF).append("wrapper.java.library.path.").append(wrapperPropsIndex).append("=")
                            .append(strLibPath).append(LF).append("wrapper.java.additional.").append(addJVMPropsIndex)
                            .append("=").append(strAddJVMArgs)
                            .append(LF).append("wrapper.java.additional.").append(addJVMPropsIndex)
                            .append(".stripquotes=TRUE")
                            .append(LF);

                    // finally, write that
                    File wrapperFile = new File(strWrapperFile);
                    // The output file is overwritten, not appended to, and holds only the three
                    // new lines; the stripquotes flag shares the JVM argument's index.
                    FileOutputStream fos = new FileOutputStream(wrapperFile);
                    byte[] content = sbFileContent.toString().getBytes("UTF-8");
                    try {
                        fos.write(content, 0, content.length);
                    }
                    finally {
                        fos.close();
                    }
                }
                finally {
                    try {
                        if (fis != null) fis.close();
                    }
                    catch (IOException e) {
                        // ignored
                    }
                }
            }
            catch (Throwable t) {
                TracyLog.error("Error creating configuration wrapper: " + t);
                t.printStackTrace();
                System.exit(3);
            }
        }
    }
}
