/*
 * Callbacks the profile presenter uses to report success and mark a blank field.
 */
package settings.changeinfo;

import base.BaseMvpView;

public interface ChangeInfoMvpView extends BaseMvpView {
    void infoChanged();
    void addFieldErrorBox(String match);
}
