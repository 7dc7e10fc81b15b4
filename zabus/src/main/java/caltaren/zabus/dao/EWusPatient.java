package caltaren.zabus.dao;

/**
 * A patient's data from the national insurance check (eWUŚ). Nothing in the program reads or
 * fills it yet.
 */
public class EWusPatient {
}
