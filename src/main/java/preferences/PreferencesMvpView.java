/*
 * Callback the presenter uses to hand loaded wine types to its view.
 */
package preferences;

import base.BaseMvpView;

import java.util.ArrayList;

import models.WineType;

public interface PreferencesMvpView extends BaseMvpView
{
    void getWineTypesSuccess(ArrayList<WineType> wineTypes);
}
