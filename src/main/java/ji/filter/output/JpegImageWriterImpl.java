package ji.filter.output;

/**
 * Saves JPEG images through javax.imageio. The compression text is the quality in percent.
 */
public class JpegImageWriterImpl extends JdkImageWriter {

    public JpegImageWriterImpl() {
        super("jpeg", "jpg");
    }

    float quality(String compression) {
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(compression.trim()))) / 100f;
        } catch (Exception e) {
            return -1f;
        }
    }
}
