/* Stand-in for the sibling roster app's message: the business objects it is about, receivers, channels and texts. */
package kd.sihc.soebs.common.constants.dto.message;

import java.util.ArrayList;
import java.util.List;

public class MessageContentDO {

    private final List<Object> busObjId = new ArrayList<>();
    private final List<Long> receiverIds = new ArrayList<>();
    private String sendChannels;
    private String title;
    private String emailContent;
    private String smsContent;
    private String sysContent;

    public List<Object> getBusObjId() {
        return busObjId;
    }

    public List<Long> getReceiverIds() {
        return receiverIds;
    }

    public String getSendChannels() {
        return sendChannels;
    }

    public void setSendChannels(String sendChannels) {
        this.sendChannels = sendChannels;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSysContent() {
        return sysContent;
    }

    public void setSysContent(String sysContent) {
        this.sysContent = sysContent;
    }
}
