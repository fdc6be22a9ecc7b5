/*
 * Callback through which a screen reports the home state it now shows.
 */
package home;

public interface HomeInterface {
	void homeStateChanged(HomeState state);
}
