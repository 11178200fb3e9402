package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform: JSON to objects, through fastjson.
 */
public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
