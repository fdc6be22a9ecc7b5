/*
 * Checked exception with no fields or message of its own.
 */
package api;

public class AlreadyLoadedException extends Exception {
}
