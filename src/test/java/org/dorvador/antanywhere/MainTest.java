/*
 * Tests Main by starting it in a child JVM whose user.home is a temporary folder, then checking
 * its merged console output, the files it writes under that home and its log file, and also tests
 * unjar directly on an in-memory zip. start builds the child process, read drains and closes a
 * stream, and log reads the log file under the given home.
 */
package org.dorvador.antanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void launchUnpacksResourcesJarAndRunsAnt() throws Exception {
        File home = temp.newFolder("home");
        Process process = start(home, System.getProperty("java.class.path"));
        // Draining all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(read(process.getInputStream()), "UTF-8");
        assertEquals(0, process.waitFor());
        File buildFile = new File(home, ".ifcx/antwhere/resources/build.xml");
        assertTrue(buildFile.isFile());
        assertTrue(output, output.contains("Running " + buildFile.getAbsolutePath()));
        assertTrue(output, output.contains("BUILD SUCCESSFUL"));
        assertTrue(log(home).contains("Hey, I've being launched!"));
    }

    @Test
    public void launchWithoutResourcesJarDoesNotStartAnt() throws Exception {
        File home = temp.newFolder("home");
        // Only Main.class is copied into an empty directory, so the child runs with nothing else
        // on its class path.
        File classes = temp.newFolder("classes");
        File mainClass = new File(classes, "org/dorvador/antanywhere/Main.class");
        mainClass.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mainClass);
        out.write(read(Main.class.getResourceAsStream("Main.class")));
        out.close();
        Process process = start(home, classes.getAbsolutePath());
        String output = new String(read(process.getInputStream()), "UTF-8");
        // The exit code is not asserted here; only the log and the output are checked.
        process.waitFor();
        assertTrue(log(home).contains("No resources.jar!"));
        assertFalse(output, output.contains("Starting Ant..."));
    }

    @Test
    public void unjarOverwritesOnSecondRun() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // The zip holds a directory entry and a file inside it, so unjar must handle both kinds of
        // entry.
        out.putNextEntry(new ZipEntry("dir/"));
        out.putNextEntry(new ZipEntry("dir/file.txt"));
        out.write("content".getBytes("UTF-8"));
        out.close();
        File dir = temp.newFolder("out");
        Main.unjar(dir, new ByteArrayInputStream(zip.toByteArray()));
        // Unpacking the same archive again into the same directory checks that existing files are
        // replaced without error.
        Main.unjar(dir, new ByteArrayInputStream(zip.toByteArray()));
        assertEquals("content", new String(read(new FileInputStream(new File(dir, "dir/file.txt"))), "UTF-8"));
    }

    private static Process start(File home, String classPath) throws IOException {
        // Uses the java executable of the running JVM, so the child gets the same runtime.
        String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        // Merging stderr into stdout lets one read capture everything the child prints.
        return new ProcessBuilder(java, "-Duser.home=" + home.getAbsolutePath(), "-cp", classPath,
                "org.dorvador.antanywhere.Main").redirectErrorStream(true).start();
    }

    private static String log(File home) throws IOException {
        File logfile = new File(home, ".ifcx/antwhere/antanywhere-printwriter-log.txt");
        return new String(read(new FileInputStream(logfile)), "UTF-8");
    }

    /**
     * Reads until end of stream in 8192-byte chunks, then closes the stream passed in.
     */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        input.close();
        return bytes.toByteArray();
    }
}
