package kd.bos.message.api;

/**
 * Stand-in for the host platform: the channels a message can go through.
 */
public class MessageChannels {
    public static final String MC = "MC";
}
