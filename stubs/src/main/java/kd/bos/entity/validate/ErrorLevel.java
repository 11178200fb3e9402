package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: how grave a validation message is.
 */
public enum ErrorLevel {
    Error
}
