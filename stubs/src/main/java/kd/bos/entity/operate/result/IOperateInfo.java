package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform: a message of an operation's result.
 */
public interface IOperateInfo {

    String getMessage();
}
