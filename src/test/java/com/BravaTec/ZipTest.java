/*
 * Builds a small tree under the service's Data folder before each test and runs the ZIP and UNZIP
 * commands on it. SRC and DST are relative to Data. ZIP answers the zip's path, and UNZIP answers
 * DST, or "" when none is given.
 */
package com.BravaTec;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// Zip and unzip through the Service's commands
public class ZipTest extends AppTest {
    private Path data;

    @Before
    public void makeFiles() throws Exception {
        data = Paths.get(svc.Path, "Data");
        Files.createDirectories(data.resolve("docs/sub"));
        Files.write(data.resolve("docs/a.txt"), "alpha".getBytes());
        Files.write(data.resolve("docs/sub/b.txt"), "beta".getBytes());
        Files.write(data.resolve("note.txt"), "note".getBytes());
    }

    @Test
    public void aFolderZippedWithAPasswordUnzipsElsewhere() throws Exception {
        assertEquals("docs.zip", command("ZIP&SRC=docs&DST=docs.zip&PWD=s3cret"));
        assertEquals("out", command("UNZIP&SRC=docs.zip&DST=out&PWD=s3cret"));
        assertEquals("alpha", dataFile("out/a.txt"));
        // The folder's contents go in without the folder itself, so files land directly in out
        // with sub kept.
        assertEquals("beta", dataFile("out/sub/b.txt"));
    }

    @Test
    public void defaultNamesAndAWrongPassword() throws Exception {
        assertEquals("note.zip", command("ZIP&SRC=note.txt&PWD=s3cret"));
        assertEquals("docs.zip", command("ZIP&SRC=docs"));
        Files.write(Files.createDirectories(data.resolve("v1.0")).resolve("readme"), "r".getBytes());
        // The default name replaces only a file extension, so the dot in the folder v1.0 is left
        // alone.
        assertEquals("v1.0/readme.zip", command("ZIP&SRC=v1.0/readme"));
        Files.delete(data.resolve("note.txt"));
        assertTrue(command("UNZIP&SRC=note.zip&PWD=wrong").contains("Wrong password"));
        // note.txt was deleted above, so reading it back shows that this unzip restored it.
        assertEquals("", command("UNZIP&SRC=note.zip&PWD=s3cret"));
        assertEquals("note", dataFile("note.txt"));
    }
}
