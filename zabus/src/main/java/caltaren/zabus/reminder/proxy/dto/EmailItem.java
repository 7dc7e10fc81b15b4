package caltaren.zabus.reminder.proxy.dto;

import java.util.Date;

/**
 * An e-mail reminder of a visit, to be sent at its send date.
 */
public class EmailItem {

    private int id;
    private String sender;
    private String reciever;
    private String title;
    private String text;
    private Date sendDate;

    public void setId(int id) { this.id = id; }
    public void setSender(String sender) { this.sender = sender; }
    public void setReciever(String reciever) { this.reciever = reciever; }
    public void setTitle(String title) { this.title = title; }
    public void setText(String text) { this.text = text; }
    public void setSendDate(Date sendDate) { this.sendDate = sendDate; }
}
