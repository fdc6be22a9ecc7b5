/*
 * View contract for the avatar screen; finish lets the presenter close it after a save.
 */
package settings.changeavatar;

import base.BaseMvpView;

public interface ChangeAvatarMvpView extends BaseMvpView {

    void finish();
}
