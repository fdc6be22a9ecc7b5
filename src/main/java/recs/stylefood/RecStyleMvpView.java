/*
 * View callback through which RecStylePresenter hands the sorted appealing styles to
 * RecStyleFragment.
 */
package recs.stylefood;

import base.BaseMvpView;

import java.util.ArrayList;

import models.PreferenceStyle;

public interface RecStyleMvpView extends BaseMvpView {
    void getStylesSuccess(ArrayList<PreferenceStyle> preferenceStyles);
}
