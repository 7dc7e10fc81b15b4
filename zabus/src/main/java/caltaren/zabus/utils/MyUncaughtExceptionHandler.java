package caltaren.zabus.utils;

import caltaren.zabus.utils.logging.Log;

import java.util.logging.Level;

/**
 * Zapisuje w logu wyjątki, których nikt nie obsłużył.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.getLogger().log(Level.SEVERE, "Nieobsłużony wyjątek w wątku " + t.getName(), e);
    }
}
