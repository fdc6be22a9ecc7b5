/*
 * Lists the home screen states a host can switch to or be told about.
 */
package home;

public enum HomeState {
	CHANNELS,
	CAMERA,
	KEYBOARD, JUMPSTART, RECS, JOURNAL, PREFERENCES, SETTINGS, VIEW_COLLECTIONS, NO_CELLAR
}
