package caltaren.zabus.view.teeth;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The state ids and tooth types present on a tooth diagram, so a legend lists only those.
 */
public class UsedToothStates {

    public final Set<Integer> regionStateSet = new TreeSet<>();
    public final Set<Integer> crownStateSet = new TreeSet<>();
    public final Set<Integer> plateStateSet = new TreeSet<>();
    public final Set<Integer> edgesStateSet = new TreeSet<>();
    /** Tooth types other than the permanent tooth */
    public final Set<ToothType> toothTypes = EnumSet.noneOf(ToothType.class);
}
