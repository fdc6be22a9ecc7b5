/*
 * Holds the single message of a will-I-like-it answer; toString hands it back, null when unset.
 */
package models;

/**
 * The "Will I Like It" answer for a wine and vintage: one message for the user. Callers read it
 * through toString and look for words such as "yes", "maybe", "uh oh" or "already rated".
 */
public class WILI {

    private String message;

    @Override
    public String toString() {
        return message;
    }
}
