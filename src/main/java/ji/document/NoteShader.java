package ji.document;

/**
 * The colouring rule that comes with a list of note strings (DocumentPanel2.setStringsWith,
 * PageLayout.setStringsWithShader). No caller needs anything of it beyond the type.
 */
public interface NoteShader
{
}
