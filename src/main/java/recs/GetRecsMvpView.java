/*
 * Callbacks the recommendations presenter delivers on the main looper with style, recommendation
 * and wine-type results.
 */
package recs;

import base.BaseMvpView;

import models.GroupStyle;
import models.Recommendation;

public interface GetRecsMvpView extends BaseMvpView {

    void getGroupRecommendationSuccess(Recommendation groupRecommendation);

    void getGroupStyleSuccess(GroupStyle groupStyle);

    void getTypesComplete(boolean success);
}
