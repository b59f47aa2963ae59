package ji.awt;

import java.util.StringTokenizer;

/**
 * Splits a string at any of the given delimiter characters.
 */
public class Tokenizer extends StringTokenizer
{
    public Tokenizer(String text, String delimiters)
    {
        super(text, delimiters);
    }
}
