package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: the fields an operation loads. Here whole rows are always
 * loaded, so the list is only kept.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
