package unnamed;

/**
 * Pass-through helper that returns its argument, including null, unchanged.
 */
public final class TextUtil
{
    /**
     * Returns the given text unchanged.
     *
     * @param textSource original text
     */
	public static String identity(String textSource) 
	{
    	return textSource;
	}
}
