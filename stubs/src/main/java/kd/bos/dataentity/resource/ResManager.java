package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform: resource texts. There is one language here, so the text
 * given is the text; it is formatted only when arguments are passed.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String module) {
        return new LocaleString(text);
    }
}
