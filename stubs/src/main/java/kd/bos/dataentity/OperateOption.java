/*
 * Keeps the operation variables as strings in insertion order. Reading a missing name without a
 * default throws KDBizException.
 */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform: the string variables that go with an operation.
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new KDBizException("the operation variable " + name + " is missing");
        }
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
