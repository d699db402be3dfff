/*
 * Sets up a per-user working directory under the home folder and opens a log file there. It then
 * extracts resources.jar from the class path into a resources subdirectory and passes its
 * build.xml to Ant's command-line entry point. main drives this sequence, unjar streams each zip
 * entry to disk, and classForName turns a missing class into an unchecked error. The log writer
 * lives only inside main and is closed in its finally block.
 */
package org.dorvador.antanywhere;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Launch ANT!
 * <p/>
 * Extracts the bundled resources.jar and runs Ant on its build.xml.
 */
public class Main {
    private static final String IFCX_HOME = ".ifcx";
    private static final String ANT_ANYWHERE_HOME = "antwhere";
    private static final String RESOURCES_JAR = "resources.jar";

    public static void main(String[] args) {
        PrintWriter log = null;
        try {
            System.out.println("Hello!");

            File userHome = new File(System.getProperty("user.home"));
            File ifcxHome = new File(userHome, IFCX_HOME);
            File antAnywhereHome = new File(ifcxHome, ANT_ANYWHERE_HOME);
            // The result is ignored; if the directory cannot be made, the FileWriter below throws
            // an IOException, which the catch block handles.
            antAnywhereHome.mkdirs();
            File logfile = new File(antAnywhereHome, "antanywhere-printwriter-log.txt");

            // Opening without append truncates the log, so each launch starts a fresh file.
            FileWriter filewriter = new FileWriter(logfile);
            // Autoflush makes every println reach disk at once, so lines survive even if Ant ends
            // the run abruptly.
            log = new PrintWriter(filewriter, true);
            log.println("Hey, I've being launched!");
            log.println(new Date(System.currentTimeMillis()).toString());
            System.out.println(logfile.getAbsolutePath());

            File resourcesDir = new File(antAnywhereHome, "resources");
            // Null means resources.jar is not on this class loader's path.
            InputStream input = classForName("org.dorvador.antanywhere.Main").getClassLoader()
                    .getResourceAsStream(RESOURCES_JAR);
            if (null != input) {
                // Extraction runs on every launch and overwrites files already extracted.
                unjar(resourcesDir, input);

                File buildFile = new File(resourcesDir, "build.xml");
                String[] antArgs = new String[]{"-f", buildFile.getAbsolutePath()};
                System.out.println("Starting Ant...");
                org.apache.tools.ant.Main.main(antArgs);
            } else {
                log.println("No resources.jar!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (log != null) {
                log.close();
            }
            System.err.println("Goodbye...");
        }
    }


    public static void unjar(File baseDir, InputStream input)
            throws IllegalArgumentException, IOException {
        ZipInputStream in = new ZipInputStream(input);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;

            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                File outfile = new File(baseDir, name);
                if (entry.isDirectory()) {
                    // mkdirs also returns false when the directory already exists, so reruns print
                    // this message for every directory entry.
                    if (!outfile.mkdirs()) {
                        System.err.println("Unable to create directory: " + name);
                    }
                } else {

                    // The parent directory must already exist, which holds when the archive lists
                    // directory entries before their files.
                    FileOutputStream out = new FileOutputStream(outfile);
                    try {
                        int bytes_read = 0;

                        // Read bytes and write the destination file.
                        while ((bytes_read = in.read(buffer)) != -1)
                            out.write(buffer, 0, bytes_read);
                    } finally {
                        out.close();
                    }
                }
                System.out.println(name);
            }
        } finally {
            in.close();
        }
    }

    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // initCause returns Throwable, so the wrapped error is rethrown through the outer
                // catch and rethrow.
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked-exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
