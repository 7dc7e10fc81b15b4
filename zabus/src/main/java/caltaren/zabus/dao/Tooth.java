package caltaren.zabus.dao;

/**
 * State of one tooth at one appointment, one row of appointment_tooth. State ids come from the
 * tooth diagram's state catalogue; 0 means no state.
 */
public class Tooth {

    protected int toothNumber;
    /**
     * Name of the tooth's type on the diagram, null for an ordinary tooth.
     */
    protected String toothType;
    protected int crownState;
    protected int plateState;
    /**
     * One state per area (surface) of the tooth.
     */
    protected int[] areaStates = new int[0];
    /**
     * One state per edge of the tooth.
     */
    protected int[] edgeStates = new int[0];

    public Tooth() {
    }

    public Tooth(int toothNumber) {
        this.toothNumber = toothNumber;
    }

    public int getToothNumber() {
        return toothNumber;
    }

    public void setToothNumber(int toothNumber) {
        this.toothNumber = toothNumber;
    }

    public String getToothType() {
        return toothType;
    }

    public void setToothType(String toothType) {
        this.toothType = toothType;
    }

    public int getCrownState() {
        return crownState;
    }

    public void setCrownState(int crownState) {
        this.crownState = crownState;
    }

    public int getPlateState() {
        return plateState;
    }

    public void setPlateState(int plateState) {
        this.plateState = plateState;
    }

    public int[] getAreaStates() {
        return areaStates;
    }

    public void setAreaStates(int[] areaStates) {
        this.areaStates = areaStates;
    }

    public int[] getEdgeStates() {
        return edgeStates;
    }

    public void setEdgeStates(int[] edgeStates) {
        this.edgeStates = edgeStates;
    }
}
