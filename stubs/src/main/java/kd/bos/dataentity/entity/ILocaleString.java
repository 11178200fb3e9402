package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * Stand-in for the host platform: a text in several languages, language -> text.
 */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();
}
