package ji.filter.output;

/**
 * Saves PNG images through javax.imageio. The compression text is the deflate level, 0 to 9.
 */
public class PngImageWriterImpl extends JdkImageWriter {

    public PngImageWriterImpl() {
        super("png", "png");
    }

    /** Level 0 is the highest quality (least compression), level 9 the lowest. */
    float quality(String compression) {
        try {
            return 1f - Math.max(0, Math.min(9, Integer.parseInt(compression.trim()))) / 9f;
        } catch (Exception e) {
            return -1f;
        }
    }
}
