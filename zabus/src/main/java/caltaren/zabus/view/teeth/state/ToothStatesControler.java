/*
 * A catalogue of tooth-diagram states, kept in four maps keyed by id: areas, crowns, plates and
 * edges. The single instance is created on the first getInstance call, and its constructor fills
 * every map through add. Ids start at 1 in each map, so the same id means a different state
 * depending on which getter is asked. Any id that was not registered, including 0, returns null.
 */
package caltaren.zabus.view.teeth.state;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Catalogue of the tooth diagram states by id, one set for each kind: areas (tooth surfaces),
 * crowns, plates (prostheses) and edges. Id 0 means no state.
 */
public class ToothStatesControler {

    /**
     * Stays null until the first getInstance call, which creates the instance and keeps it for
     * every later call.
     */
    private static ToothStatesControler instance = null;

    private final Map<Integer, State> areaStates = new HashMap<>();
    private final Map<Integer, State> crownStates = new HashMap<>();
    private final Map<Integer, State> plateStates = new HashMap<>();
    private final Map<Integer, State> edgeStates = new HashMap<>();

    private ToothStatesControler() {
        add(areaStates, 1, "Próchnica", new Color(220, 0, 0));
        add(areaStates, 2, "Wypełnienie kompozytowe", new Color(0, 90, 220));
        add(areaStates, 3, "Wypełnienie amalgamatowe", new Color(110, 110, 110));
        add(areaStates, 4, "Wypełnienie tymczasowe", new Color(230, 190, 0));
        add(crownStates, 1, "Korona porcelanowa", new Color(0, 160, 160));
        add(crownStates, 2, "Korona metalowa", new Color(90, 90, 90));
        add(crownStates, 3, "Korona tymczasowa", new Color(230, 140, 0));
        add(plateStates, 1, "Proteza częściowa", new Color(150, 80, 200));
        add(plateStates, 2, "Proteza całkowita", new Color(200, 0, 150));
        add(plateStates, 3, "Most", new Color(0, 150, 0));
        add(edgeStates, 1, "Ubytek klinowy", new Color(160, 82, 45));
        add(edgeStates, 2, "Starcie brzegu", new Color(255, 105, 180));
        add(edgeStates, 3, "Kamień nazębny", new Color(100, 100, 0));
    }

    public static ToothStatesControler getInstance() {
        if (instance == null) {
            instance = new ToothStatesControler();
        }
        return instance;
    }

    /**
     * The map key and the State's own id come from the same argument, so getId on a looked-up
     * state always equals the id used to find it.
     */
    private static void add(Map<Integer, State> pStates, int pId, String pName, Color pColor) {
        pStates.put(pId, new State(pId, pName, pColor));
    }

    /**
     * @return the state, null for an unknown id
     */
    public State getAreaStateById(int id) {
        // For example, id 2 returns "Wypełnienie kompozytowe" from this map, while
        // getCrownStateById(2) returns "Korona metalowa". Id 0 and unknown ids return null from
        // every getter.
        return areaStates.get(id);
    }

    public State getCrownStateById(int id) {
        return crownStates.get(id);
    }

    public State getPlateStateById(int id) {
        return plateStates.get(id);
    }

    public State getEdgeStateById(int id) {
        return edgeStates.get(id);
    }
}
