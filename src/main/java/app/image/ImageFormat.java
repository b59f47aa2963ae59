package app.image;

/**
 * An entry of the image list a document panel hands to its page and thumbnail views.
 */
public class ImageFormat {
}
