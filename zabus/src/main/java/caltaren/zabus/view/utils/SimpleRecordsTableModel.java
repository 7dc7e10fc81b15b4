/*
 * Adapts an array of Patient records to a read-only Swing table with six fixed columns. The
 * constructor copies the array into a resizable list, and getValueAt maps each column index to one
 * Patient getter. setContent refills that list in place and notifies listeners so attached tables
 * redraw. Header names come from the caller's array, by column position.
 */
package caltaren.zabus.view.utils;

import caltaren.zabus.dao.Patient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Klasa modelu tabeli list rekordów. Zawiera kolumny:
 * <ul>
 * <li>NR</li>
 * <li>IMIĘ</li>
 * <li>NAZWISKO</li>
 * <li>DATA URODZIN</li>
 * <li>MIASTO</li>
 * <li>ULICA</li>
 * </ul>
 */
public class SimpleRecordsTableModel extends AbstractTableModel {

	
	/**
	 * Column indices that getValueAt and getColumnClass both dispatch on, so renumbering one
	 * changes both.
	 */
	private static final int COL_NR = 0;
	private static final int COL_FIRSTNAME = 1;
	private static final int COL_LASTNAME = 2;
	private static final int COL_BIRTHDAY = 3;
	private static final int COL_CITY = 4;
	private static final int COL_STREET = 5;
	/**
	 * getColumnCount returns this, so columnNames needs at least six entries or getColumnName
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final int COL_COUNT = 6; //ilość kolumn

	private List<Patient> model;
	private String[] columnNames;

	public SimpleRecordsTableModel(Patient[] patients, String[] columnNames) {
	    // Arrays.asList alone is fixed-size and its clear would throw
	    // UnsupportedOperationException, so the ArrayList copy lets setContent refill it.
	    model = new ArrayList<Patient>(Arrays.asList(patients));
	    this.columnNames = columnNames;
	}

	public int getRowCount() {
	    return (model==null)? 0: model.size();
	}

	public int getColumnCount() {

	    return COL_COUNT;
	}

	@Override
	public String getColumnName(int column) {
	    return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return false;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {

	    // Declaring Date lets JTable use its default Date renderer for the birthday column.
	    if (columnIndex == COL_BIRTHDAY){
	        return Date.class;
	    }
	    else {
	        return String.class;
	    }

	}
	
	/**
	 * Metoda zwraca dane do wyświetlenia w tabeli.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

	    Patient patient = model.get(rowIndex);
	    Object object = null;
	    
	    // An index outside 0 to 5 matches no case and returns null.
	    switch (columnIndex) {
	        case COL_NR:
	            object = patient.getNr();
	            break;
	            
	        case COL_FIRSTNAME:
	            object = patient.getFirstName();
	            break;
	            
	        case COL_LASTNAME:
	            object = patient.getLastName();
	            break;        
	            
	        case COL_BIRTHDAY:
	            object = patient.getBirthDay();
	            break;            
	            
	            
	        case COL_CITY:
	            object = patient.getCity();
	            break;
	            
	        case COL_STREET:
	            object = patient.getStreet();
	            break;
	    }

	    return object;
	}
	
	/**
	 * Metoda  zwraca rekord.
	 * @param index numer indeksu do zwrócenia
	 * @return pacjent o podanym indeksie
	 */
	public Patient get(int index){
	    return model.get(index);
	}


	public void setContent(Patient[] content) {
	    model.clear();
	    model.addAll(Arrays.asList(content));
	    // Tells attached views to re-read the row count and every cell after the swap.
	    fireTableDataChanged();
	}
	
	

}
