/*
 * Loads the foods for a wine type on a worker thread and delivers them on the main thread to
 * RecFoodMvpView.getFoodsSuccess. getFoods shows the view's progress indicator, gathers the foods
 * of every preference style returned by PreferencesTools into one set, sorts them and posts them
 * through a handler on the main looper. Failures post message 0 with the error text, or 1 for
 * local errors, which this handler leaves to BaseHandler. Nothing is posted if the thread was
 * interrupted or the executor shut down.
 */
package recs.stylefood;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import models.Food;
import models.PreferenceStyle;
import models.WineType;

import preferences.PreferencesTools;

public class RecFoodPresenter extends BasePresenter<RecFoodMvpView> {

    /**
     * Handler
     */
    private static final int GET_FOODS_SUCCESS = 100;

    /**
     * Constructor
     */
    public RecFoodPresenter(String repeatingWorkKey, RecFoodMvpView view) {
        super(repeatingWorkKey, view);
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                // Every message goes to BaseHandler first; only the success code is handled here.
                super.handleMessage(msg);
                switch (msg.what) {
                    case GET_FOODS_SUCCESS:
                        view.getFoodsSuccess((ArrayList<Food>) msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Service calls
     */
    public void getFoods(final WineType wineType) {
        //Progress dialog
        view.showProgressIndicator();
        //Start
        threadPoolExecutor.execute(() -> {
            try {
                //Get preference styles
                ArrayList<PreferenceStyle> preferenceStyles = PreferencesTools.getInstance().getStyles(wineType, false, false);
                //Collect all combined food
                Set<Food> foods = new HashSet<>();
                for (PreferenceStyle preferenceStyle : preferenceStyles) {
                    foods.addAll(preferenceStyle.getStyle().getFoods());
                }
                // Thread.interrupted also clears the interrupt flag; a cancelled or shut-down run
                // posts nothing, so the view gets no callback.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.obtainMessage(GET_FOODS_SUCCESS, Food.sortFoods(new ArrayList<>(foods))).sendToTarget();
            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                //Server error
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                //Local error
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

}
