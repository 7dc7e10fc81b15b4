package caltaren.zabus.trial;

import caltaren.zabus.persistence.SysOptions;

import java.util.concurrent.TimeUnit;

/**
 * The demo period: it counts from the first start of the program.
 */
public class TrialController {

    public static final int TRIAL_DAYS = 30;
    private static TrialController instance = null;

    public static TrialController getInstance() {
        if (instance == null) {
            instance = new TrialController();
        }
        return instance;
    }

    /**
     * @return the days of the demo period left, 0 when it is over
     */
    public int getDaysLeft() {
        long since = System.currentTimeMillis() - SysOptions.getInstance().getTrialStart();
        // A start in the future is no start of the period.
        return since < 0 ? 0 : (int) Math.max(0, TRIAL_DAYS - TimeUnit.MILLISECONDS.toDays(since));
    }
}
