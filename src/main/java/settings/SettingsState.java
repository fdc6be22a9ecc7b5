/*
 * Six named settings states as constants, with no behavior attached.
 */
package settings;

public enum SettingsState {

    MAIN,
    AVATAR,
    PROFILE,
    FAQ,
    SUPPORT,
    PASSWORD
}
