/*
 * Points Environment's log file at a temporary file and writes through each Log call, switching
 * logging off and back on in between. It then closes the file with setLogFile(null) and reads the
 * lines back. Debug lines are written as "id: message", and warnings and errors get a WARNING or
 * ERROR prefix. An exception is written as its toString, followed by stack lines that begin with
 * "at ".
 */
package ji.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import ji.util.Environment;

/**
 * The log file set through the panel's setLogFile (Environment.setLogFile) receives every kind
 * of call; switching logging off stops the lines.
 */
class LogTest {

    @Test
    void linesAndExceptionsGoToTheLogFileWhileLoggingIsOn() throws Exception {
        File f = File.createTempFile("log", ".txt");
        try {
            Environment.setLogFile(f.getPath());
            Log.debug("-a1", "one");
            Log.warn("-a1", "two");
            Log.writeException("-a1", new IllegalStateException("three"));
            Environment.setLogging(false);
            // This line is dropped because logging is off.
            Log.d("-a1", "not written");
            Environment.setLogging(true);
            Log.error("-a1", "four");
            Environment.setLogFile(null);
            // This line is dropped because no log file is set.
            Log.d("-a1", "after the file was closed");

            List<String> lines = Files.readAllLines(f.toPath());
            assertEquals("-a1: one", lines.get(0));
            assertEquals("WARNING -a1: two", lines.get(1));
            assertEquals("-a1: java.lang.IllegalStateException: three", lines.get(2));
            assertTrue(lines.get(3).trim().startsWith("at "));
            // The error is checked on the last line because the stack trace before it has no fixed
            // length.
            assertEquals("ERROR -a1: four", lines.get(lines.size() - 1));
            assertTrue(lines.stream().noneMatch(l -> l.contains("not written") || l.contains("after the file")));
        } finally {
            // Logging is switched back on and the file released even if an assertion fails, so
            // later tests log normally.
            Environment.setLogging(true);
            Environment.setLogFile(null);
            f.delete();
        }
    }
}
