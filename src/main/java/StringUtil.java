import java.util.Vector;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Substitutes {@code %0s}, {@code %1s}, ... with the corresponding entries from
	 * {@code args}. Any remaining bare {@code %s} is replaced by {@code "s"}.
	 *
	 * @param text format string containing positional placeholders
	 * @param args substitution values
	 */
	public static String replaceIndexed(String text, String[] args) {
		// Substitutions run in index order, so a value containing a later placeholder such as %1s
		// is replaced by the later pass.
		for (int i = 0; i < args.length; i++) {
			text = replaceAll(text, "%" + i + "s", args[i]);
		}
		// Replace any remaining bare %s with "s".
		return replaceAll(text, "%s", "s");
	}

	/**
	 * Replaces every occurrence of {@code target} in {@code source} with
	 * {@code replacement}. Matching is case-sensitive.
	 */
	public static String replaceAll(String source, String target, String replacement) {
		// A null value removes the placeholder.
		if (replacement == null)
			replacement = "";
		int index, from = 0;
		// The search goes on after each replacement, so a replacement holding the target is kept.
		while ((index = source.indexOf(target, from)) != -1) {
			source = source.substring(0, index) + replacement + source.substring(index + target.length());
			from = index + replacement.length();
		}
		return source;
	}

	/** Converts a {@link Vector} to a freshly-allocated String[]. */
	public static String[] toArray(Vector vec) {
		String[] result = new String[vec.size()];
		vec.copyInto(result);
		return result;
	}

	/**
	 * Returns {@code true} for the strings {@code "true"} (case-insensitive) and
	 * {@code "1"}.
	 * Anything else (including {@code null}) returns {@code false}.
	 */
	public static boolean parseBoolean(String value) {
		// "true" matches in any case, but "1" must match exactly.
		return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
	}

	/**
	 * Splits {@code text} on every occurrence of the character {@code delim};
	 * the delimiter itself is not included in any segment.
	 * <p>
	 * Example: {@code split("a;b;c", ';')} -> {@code ["a","b","c"]}
	 */
	public static String[] split(String text, int delim) {
		Vector parts = new Vector();
		int start = 0;
		int pos;
		// Adjacent delimiters give empty segments; "a;;b" yields a, "" and b, and empty text
		// yields one empty segment.
		while ((pos = text.indexOf(delim, start)) != -1) {
			parts.addElement(text.substring(start, pos));
			start = pos + 1;
		}
		// Append the tail segment (may be empty if text ends with the delimiter).
		parts.addElement(text.substring(start));
		return toArray(parts);
	}
}
