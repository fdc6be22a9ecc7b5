/*
 * View operations the password presenter needs beyond the base MVP view.
 */
package settings.changepassword;

import base.BaseMvpView;

public interface ChangePasswordMvpView extends BaseMvpView
{
    void finish();

    void addFieldErrorBox(String key);
}
