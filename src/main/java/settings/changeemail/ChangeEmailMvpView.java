/*
 * Callbacks the email presenter uses to close the screen and mark the field.
 */
package settings.changeemail;

import base.BaseMvpView;

public interface ChangeEmailMvpView extends BaseMvpView {
    void finish();
    void addFieldErrorBox(String match);
}
