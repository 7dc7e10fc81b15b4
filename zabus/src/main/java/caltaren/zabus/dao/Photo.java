package caltaren.zabus.dao;

import java.util.Date;

/**
 * A photo of a patient with its thumbnail, one row of table photo.
 */
public class Photo {

    protected int id;
    protected int patientId;
    /**
     * Login of the user the photo was added by.
     */
    protected String login;
    protected String description;
    protected Date date;
    protected byte[] image;
    protected byte[] thumb;
}
