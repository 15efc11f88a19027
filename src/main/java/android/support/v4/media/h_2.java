package android.support.v4.media;

/**
 * Shared builder start for string concatenation.
 */
public class h_2
{
    public static StringBuilder b(String s)
    {
        return new StringBuilder(s);
    }
}
