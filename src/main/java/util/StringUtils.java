package util;

import android.content.Context;

import com.service.meetingschedule.R;

/**
 * Text helpers.
 */
public class StringUtils {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEmpty(String text) {
		return isNullOrEmpty(text);
	}

	/** True for null, empty or whitespace only. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Null-safe comparison: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsSafe(String a, String b) {
		return equals(a, b);
	}

	public static boolean isEqual(String a, String b) {
		return equals(a, b);
	}

	/** The text without surrounding blanks, "" for null, so names can be compared. */
	public static String normalize(String text) {
		return text == null ? "" : text.trim();
	}

	/** The two parts with the separator between them; a blank part is left out with its separator. */
	public static String concatWithSeparator(String first, String separator, String second) {
		if (isBlank(first)) {
			return isBlank(second) ? "" : second;
		}
		return isBlank(second) ? first : first + separator + second;
	}

	/** The non-blank parts, one space apart. */
	public static String join(String first, String second) {
		return concatWithSeparator(first, " ", second);
	}

	/** The non-blank parts, joined with " - ". */
	public static String joinWith(String first, String second) {
		return concatWithSeparator(first, " - ", second);
	}

	public static String joinNonBlank(String first, String second) {
		return joinWith(first, second);
	}

	/** The two string resources, one space apart. */
	public static String join(Context context, int firstRes, int secondRes) {
		return context.getString(firstRes) + " " + context.getString(secondRes);
	}

	public static String buildTitle(Context context, int firstRes, int secondRes) {
		return join(context, firstRes, secondRes);
	}

	/** Null-safe concatenation: text plus addition, either of which may be null. */
	public static String appendText(String text, String addition) {
		if (text == null) return addition;
		return addition == null ? text : text + addition;
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	public static String resolve(Context context, int resId) {
		return getString(context, resId);
	}

	public static String getLabel(Context context, int resId) {
		return getString(context, resId);
	}

	public static CharSequence getText(Context context, int resId) {
		return context.getText(resId);
	}

	/**
	 * The string resource formatted with the arguments. A label without a placeholder, which the
	 * program also shows alone (as a column header), is followed by the arguments.
	 */
	public static String format(Context context, int formatRes, Object... args) {
		return format(context.getString(formatRes), args);
	}

	public static String formatResource(Context context, int formatRes, String arg) {
		return format(context, formatRes, arg);
	}

	public static String getFormatted(Context context, int formatRes, String arg) {
		return format(context, formatRes, arg);
	}

	/** The format text filled with the arguments; a word without a placeholder ("Talk") is followed by them. */
	public static String format(String format, Object... args) {
		if (format.contains("%")) {
			return String.format(format, args);
		}
		StringBuilder result = new StringBuilder(format);
		for (Object arg : args) {
			result.append(' ').append(arg);
		}
		return result.toString();
	}

	/** "label: value", with the colon of the program's language; empty without a value. */
	public static String formatPair(Context context, String label, String value) {
		return value == null ? "" : label + context.getString(R.string.colon) + " " + value;
	}

	/** "role: date". */
	public static String getAssignmentText(Context context, String role, String date) {
		return formatPair(context, role, date);
	}

	/** The title with the description on the next line when there is one. */
	public static String formatTitle(String title, String description) {
		return concatWithSeparator(title, "\n", description);
	}
}
