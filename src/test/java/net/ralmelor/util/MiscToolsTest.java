/*
 * Starts the server in its own JVM with a log path in a folder that does not exist. It must exit
 * with code 1 within 60 s and print the path on its console.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class MiscToolsTest {
    @Test
    void logFileThatCannotBeMadeIsReportedOnTheConsole() throws Exception {
        Path dir=Files.createTempDirectory("misctools");
        // Backslashes are turned into slashes because a properties file would read a backslash as
        // an escape.
        Path props=Files.write(dir.resolve("server.properties"),
                ("ServerCall=T2TEST\nstderr="+dir.resolve("missing").resolve("err.%g.log").toString().replace("\\", "/")+"\n").getBytes(StandardCharsets.UTF_8));
        Process p=new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.ralmelor.aprssrvr.APRSServer", props.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // False if the process is still running after 60 s. destroyForcibly then ends it, so
        // exitValue can be read.
        boolean ended=p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
        assertEquals(1, p.exitValue());
        assertTrue(Files.readString(dir.resolve("out.txt")).contains("err.%g.log"));
    }
}
