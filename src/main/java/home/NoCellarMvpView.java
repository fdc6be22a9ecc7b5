/*
 * Base view contract plus a callback carrying whether the cellar check found anything.
 */
package home;

import base.BaseMvpView;

public interface NoCellarMvpView extends BaseMvpView {
	void checkForCellarDone(boolean cellarFound);
}
