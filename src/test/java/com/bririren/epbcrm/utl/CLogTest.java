/*
 * Checks that CLog.fLogToFile writes each call to log/<type>/<type><yyyyMMdd>.log under the
 * working directory as two lines, a yyyy-MM-dd HH:mm:ss time followed by the message, with later
 * calls appended after earlier ones.
 */
package com.bririren.epbcrm.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CLogTest {

    @Test
    public void entriesAreAppendedToTheFileOfTheTypeAndDay() throws Exception {
        Path file = Paths.get(System.getProperty("user.dir"), "log", "clogtest",
            "clogtest" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        // Deleting the day's file first keeps the count at four even when an earlier run on the
        // same day already left entries in it.
        Files.deleteIfExists(file);

        CLog.fLogToFile("clogtest", "first entry");
        CLog.fLogToFile("clogtest", "second entry");

        List<String> lines = Files.readAllLines(file);
        assertEquals(4, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("first entry", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("second entry", lines.get(3));
    }
}
