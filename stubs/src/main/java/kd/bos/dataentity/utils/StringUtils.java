package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string helpers.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
