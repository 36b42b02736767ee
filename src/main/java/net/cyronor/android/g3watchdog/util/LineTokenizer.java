package net.cyronor.android.g3watchdog.util;

/**
 * Simple line tokenizer that handles multiple separators and skips tokens
 * starting with "#".
 */
public final class LineTokenizer {
	private String[] tokens;
	private int index;

	/**
	 * Constructor 
	 * @param lineString String to tokenize
	 * @param sep token separator. Multiple separators are merged with the "+"
	 * suffix. Ex: " " for one ore more spaces.
	 */
	public LineTokenizer(String lineString, String sep) {
		// sep is a regular expression: " " becomes " +", so a run of spaces gives a single split.
		tokens = lineString.split(sep + "+");
		index = 0;
	}

	/**
	 * Returns the next token.
	 * 
	 * @return token, or null if there are no more.
	 */
	public synchronized String nextToken() {
		for (int nbTokens = tokens.length; index < nbTokens; index++) {
			String token = tokens[index].trim();
			if (token.length() == 0) {
				continue;
			} else if (token.charAt(0) == '#') {
				continue;
			} else {
				// Advance past the returned token, since the loop increment is skipped on return.
				index++;
				return token;
			}
		}
		return null;
	}
}
