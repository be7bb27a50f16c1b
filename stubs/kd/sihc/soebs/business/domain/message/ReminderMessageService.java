/*
 * Stand-in for the sibling roster app's message sending (mail, SMS and system messages through the
 * platform's message centre). Nothing leaves this machine: each message is recorded, with its
 * receivers, channels and texts, and printed with the run's log.
 */
package kd.sihc.soebs.business.domain.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.FormView;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class ReminderMessageService {

    /** Every message sent in this process, in order. */
    public static final List<MessageContentDO> SENT = new ArrayList<>();

    public static void batchSendMessage(List<MessageContentDO> messages) {
        for (MessageContentDO message : messages) {
            SENT.add(message);
            FormView.LOG.add("[message] about " + message.getBusObjId() + " to " + message.getReceiverIds() + " via "
                    + message.getSendChannels() + ": " + message.getTitle() + " | " + message.getEmailContent() + " | "
                    + message.getSmsContent() + " | " + message.getSysContent());
        }
    }
}
