package ji.util;

/**
 * Text conversion context handed to the resource decoding (AppUtil.decodeResource) along with
 * the raw bytes of a message file.
 */
public class TextUtil
{
}
