package caltaren.ewus.facade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Stand-in for the client of the national health fund's insurance check service (eWUŚ), which
 * cannot be had here. It asks no server: it records every check it is asked for, so the program's
 * calls can be seen, and reports nothing back.
 */
public class EWusFacade {

    private static EWusFacade instance = null;

    /**
     * One requested check: the patients' ids and the doctor (a caltaren.zabus.dao.User) whose
     * eWUŚ account the check would use.
     */
    public static final class Check {

        public final List<Integer> patientIds;
        public final Object doctor;

        Check(List<Integer> patientIds, Object doctor) {
            this.patientIds = Collections.unmodifiableList(new ArrayList<>(patientIds));
            this.doctor = doctor;
        }
    }

    private final List<Check> checks = new ArrayList<>();

    public static synchronized EWusFacade getInstance() {
        if (instance == null) {
            instance = new EWusFacade();
        }
        return instance;
    }

    /**
     * Records a check of the patients' insurance through the doctor's account, and logs it.
     */
    public synchronized void checkPatientsByIds(List<Integer> patientIds, Object doctor) {
        checks.add(new Check(patientIds, doctor));
        Logger.getLogger(EWusFacade.class.getName()).info("eWUŚ check of patients " + patientIds + " for " + doctor);
    }

    /**
     * @return the checks asked for so far, oldest first
     */
    public synchronized List<Check> getChecks() {
        return new ArrayList<>(checks);
    }
}
