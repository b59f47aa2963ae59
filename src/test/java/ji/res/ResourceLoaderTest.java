/*
 * Writes a small parameter file to a temporary directory and loads it through ResourceLoader.load
 * in three ways: by name against a directory URL, by plain file path with no context, and as a
 * missing name. The LoadInfo passed in receives the byte count and the resolved request URL. A
 * failed load returns null but still leaves its URL in ViewerUtil's last-request record.
 */
package ji.res;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.util.LoadInfo;
import ji.util.ViewerUtil;

/**
 * The parameter file read as the applet reads it.
 */
class ResourceLoaderTest {

    @TempDir
    Path dir;

    @Test
    void parameterFileIsReadAgainstTheContextOrAsAPath() throws Exception {
        byte[] params = "doc1=a.tif\nzoom=100\n".getBytes("UTF-8");
        Files.write(dir.resolve("params.txt"), params);

        LoadInfo info = new LoadInfo();
        byte[] data = ResourceLoader.load("params.txt", dir.toUri().toURL(), 3, null, null, "-r1", info);
        assertArrayEquals(params, data);
        assertEquals(params.length, info.length);
        // The request URL recorded is the name resolved against the directory URL, not the bare
        // name that was passed in.
        assertEquals(dir.resolve("params.txt").toUri().toURL().toString(), info.requestUrl);

        // With a null context, the name is read as a local file path.
        assertArrayEquals(params, ResourceLoader.load(dir.resolve("params.txt").toString(), null, 3, null, null, "-r1", null));
        assertNull(ResourceLoader.load("none.txt", dir.toUri().toURL(), 3, null, null, "-r1", null));
        assertTrue(ViewerUtil.getLastRequestUrl().endsWith("none.txt"));
    }

}
