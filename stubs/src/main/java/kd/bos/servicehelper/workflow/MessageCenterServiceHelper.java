package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the host platform's message center: keeps every message sent, where the runner
 * and the tests read it, and logs it.
 */
public class MessageCenterServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static void batchSendMessages(List<MessageInfo> messages) {
        for (MessageInfo m : messages) {
            SENT.add(m);
            LOG.info("message sent: " + m);
        }
    }

    /** The messages sent so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
