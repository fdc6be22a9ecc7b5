/*
 * Loads the appealing preference styles for a wine type on a worker thread and hands them, sorted,
 * to RecStyleMvpView.getStylesSuccess on the main thread. getStyles shows the progress indicator,
 * keeps only styles whose isAppealing is true, orders them with sortRecommendableStyles and posts
 * the list to a handler bound to the main looper. Errors post code 0 with the message text or code
 * 1, both left to BaseHandler, and nothing is posted once the thread is interrupted or the
 * executor is shut down.
 */
package recs.stylefood;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import models.PreferenceStyle;
import models.WineType;

import preferences.PreferencesTools;

public class RecStylePresenter extends BasePresenter<RecStyleMvpView> {

    /**
     * Handler
     */
    private static final int GET_STYLES_SUCCESS = 100;

    /**
     * Constructor
     */
    public RecStylePresenter(String repeatingWorkKey, RecStyleMvpView view) {
        super(repeatingWorkKey, view);
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                // Every message goes to BaseHandler first; only the success code is handled here.
                super.handleMessage(msg);
                switch (msg.what) {
                    case GET_STYLES_SUCCESS:
                        view.getStylesSuccess((ArrayList<PreferenceStyle>) msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Service calls
     */
    public void getStyles(final WineType wineType) {
        //Progress dialog
        view.showProgressIndicator();
        //Start
        threadPoolExecutor.execute(() -> {
            try {
                //Get preference styles
                ArrayList<PreferenceStyle> preferenceStyles = PreferencesTools.getInstance().getStyles(wineType, false, false);
                // Example: of three styles where only the second is appealing, a one-item list is
                // sent.
                ArrayList<PreferenceStyle> appealingStyles = new ArrayList<>();
                for (PreferenceStyle preferenceStyle : preferenceStyles) {
                    if (preferenceStyle.isAppealing()) {
                        appealingStyles.add(preferenceStyle);
                    }
                }
                // Thread.interrupted also clears the interrupt flag; a cancelled or shut-down run
                // posts nothing.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.obtainMessage(GET_STYLES_SUCCESS, PreferenceStyle.sortRecommendableStyles(appealingStyles)).sendToTarget();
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
