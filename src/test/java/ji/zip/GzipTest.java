package ji.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class GzipTest {

    @Test
    void compressedAnnotationDataInflatesBackToTheSameBytes() throws Exception {
        byte[] data = "[rectangle]\nPAGE=1\nX=10\nY=20\n\n".repeat(50).getBytes("UTF-8");
        byte[] packed = Gzip.compress(data);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
