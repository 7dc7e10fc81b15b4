package caltaren.zabus.reminder.proxy.dto;

import java.util.Date;

/**
 * An SMS reminder of a visit: the gateway link that sends it, and its send date.
 */
public class SmsItem {

    private int id;
    private String link;
    private Date sendDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public Date getSendDate() { return sendDate; }
    public void setSendDate(Date sendDate) { this.sendDate = sendDate; }
}
