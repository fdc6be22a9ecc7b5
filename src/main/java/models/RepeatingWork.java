/*
 * Immutable event payload: the constructor sets the key and the stop flag once, and afterwards
 * only getters read them.
 */
package models;

/**
 * EventBus event telling the presenters whose repeating-work key matches (ignoring case) to start
 * or stop showing that work.
 */
public class RepeatingWork {

    private String key;
    private boolean stop;

    public RepeatingWork(String key, boolean stop) {
        this.key = key;
        this.stop = stop;
    }

    public String getKey() {
        return key;
    }

    public boolean isStop() {
        return stop;
    }
}
