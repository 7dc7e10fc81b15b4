package caltaren.zabus.dao;

import java.util.Date;

/**
 * A range of prescription numbers given to a doctor, one row of table prescription_series.
 */
public class PrescriptionSeries {

    protected int id;
    protected int userId;
    protected String numberFrom;
    protected String numberTo;
    protected Date date;
}
