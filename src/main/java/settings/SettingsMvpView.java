/*
 * Callbacks the settings presenter uses to report an accepted code and code-saved lists.
 */
package settings;

import base.BaseMvpView;

import models.Collection;

public interface SettingsMvpView extends BaseMvpView {

    void claimCodeSuccess();

    void collectionSaved(Collection collection);
}
