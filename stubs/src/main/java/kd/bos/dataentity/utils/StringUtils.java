// Stand-in for the host platform (no registry serves it): text checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** Null, or text of white space only. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Splits at each occurrence of the separator, taken as plain text. */
    public static String[] split(String text, String separator) {
        return text.split(java.util.regex.Pattern.quote(separator));
    }
}
