package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: a localized text; its string form is the current language's.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    /** The current language of this stand-in. */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(CURRENT, value);
    }

    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString s = new LocaleString();
        s.putAll(values);
        return s;
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
