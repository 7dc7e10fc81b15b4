package caltaren.zabus.reminder.proxy.dto;

import java.util.Date;

/**
 * An SMS reminder of a visit: the gateway link that sends it, and its send date.
 */
public class SmsItem {

    private int id;
    private String link;
    private Date sendDate;

    public void setId(int id) { this.id = id; }
    public void setLink(String link) { this.link = link; }
    public void setSendDate(Date sendDate) { this.sendDate = sendDate; }
}
