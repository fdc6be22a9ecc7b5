/*
 * Callbacks the presenter delivers on the main thread: the loaded style list and the first
 * suggestion.
 */
package preferences.preferencestyle;

import base.BaseMvpView;

import java.util.ArrayList;

import models.PreferenceStyle;
import models.Recommendation;

public interface PreferenceStyleMvpView extends BaseMvpView {
    void getStylesSuccess(ArrayList<PreferenceStyle> preferenceStyles);
    void getSuggestionsSuccess(Recommendation recommendation);
}
