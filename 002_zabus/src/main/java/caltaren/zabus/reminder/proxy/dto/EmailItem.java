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

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getReciever() { return reciever; }
    public void setReciever(String reciever) { this.reciever = reciever; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Date getSendDate() { return sendDate; }
    public void setSendDate(Date sendDate) { this.sendDate = sendDate; }
}
