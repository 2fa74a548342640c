/*
 * Holds the event reporting that a mass send has finished. The constructor sets the inherited
 * event name to "MASSSENDJOBFINISH". Setters fill a status string and four counts: total,
 * filtered, sent and failed. toString prints them with the event name and the common message
 * fields.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class MassSendFinishEventMessage extends EventMessage {

    private static final long serialVersionUID = 1L;

    protected String status;

    /**
     * All four counts are boxed Integer, so a count never set stays null rather than 0. Unboxing
     * one that is still null throws NullPointerException.
     */
    protected Integer totalCount;

    protected Integer filterCount;

    protected Integer sentCount;

    protected Integer errorCount;

    public MassSendFinishEventMessage() {
        event = "MASSSENDJOBFINISH";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getFilterCount() {
        return filterCount;
    }

    public void setFilterCount(Integer filterCount) {
        this.filterCount = filterCount;
    }

    public Integer getSentCount() {
        return sentCount;
    }

    public void setSentCount(Integer sentCount) {
        this.sentCount = sentCount;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public String toString() {
        return "MassSendFinishEventMessage [status=" + status + ", totalCount=" + totalCount + ", filterCount=" + filterCount + ", sentCount=" + sentCount + ", errorCount=" + errorCount + ", event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + getMsgId() + ", createTime=" + createTime + "]";
    }
}
