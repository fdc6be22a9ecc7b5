/*
 * View callback through which RecFoodPresenter delivers the sorted, merged foods.
 */
package recs.stylefood;

import base.BaseMvpView;

import java.util.ArrayList;

import models.Food;

public interface RecFoodMvpView extends BaseMvpView {
    void getFoodsSuccess(ArrayList<Food> foods);
}
