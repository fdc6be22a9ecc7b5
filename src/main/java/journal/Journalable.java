package journal;

/**
 * Marks the kinds of row the journal list mixes: rated or wishlisted wines, saved collections and
 * feed messages.
 */
public interface Journalable {
}
