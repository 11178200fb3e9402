/*
 * Holds a message's fields as plain properties with setters and a few getters; toString joins
 * title, content, receivers, sender, entity, business id, link and channel into one line, leaving
 * out tag, type, operation, template, nested bill number and params.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Stand-in for the host platform: a message for the message center.
 */
public class MessageInfo {

    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private List<Long> userIds;
    private Long senderId;
    private String entityNumber;
    private String type;
    private String operation;
    private String templateNumber;
    private Long bizDataId;
    private String nestBillno;
    private String contentUrl;
    private Map<String, Object> params;
    private String notifyType;

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setNestBillno(String nestBillno) {
        this.nestBillno = nestBillno;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    @Override
    public String toString() {
        return "title=" + messageTitle + ", content=" + messageContent + ", receivers=" + userIds + ", sender=" + senderId
                + ", entity=" + entityNumber + ", bizDataId=" + bizDataId + ", url=" + contentUrl + ", channel=" + notifyType;
    }
}
