package jp.cyriria.sdk.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tools {

	/**
	 * The stack trace of the exception as one string.
	 */
	public static String storeExceptionToString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Compares dotted versions part by part as numbers: above 0 when a is newer than b, 0 when
	 * equal, below 0 when older. A missing part counts as 0 ("1.2" equals "1.2.0").
	 */
	public static int versionCompare(String a, String b) {
		// The dot is escaped because split takes a regular expression.
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			// A part that is not a whole number, as in "1.2b", throws NumberFormatException.
			int av = i < as.length ? Integer.parseInt(as[i]) : 0;
			int bv = i < bs.length ? Integer.parseInt(bs[i]) : 0;
			if (av != bv) {
				return av < bv ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * The file name without its extension ("bell.mp3" gives "bell"), as raw resources are named.
	 */
	public static String getPreffix(String fileName) {
		// The last dot, so "a.b.mp3" gives "a.b"; a name with no dot is returned unchanged.
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
