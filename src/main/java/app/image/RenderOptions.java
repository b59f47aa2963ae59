package app.image;

/**
 * The options a view renders documents with, handed from the page view to FilterEffect.decode and
 * kept in the document's DecodeParams.
 */
public class RenderOptions {
}
