/*
 * Loads preference styles and refinement suggestions on the thread pool inherited from
 * BasePresenter. Results go back to the view through a Handler bound to the main looper. Each
 * background task checks for interruption or pool shutdown before posting, so work that finishes
 * after teardown is dropped. Successes use the two private what codes. Failures send what 0 with
 * the exception message or what 1 with nothing, and BaseHandler deals with those.
 */
package preferences.preferencestyle;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import models.PreferenceStyle;
import models.Recommendation;
import models.WineType;

import preferences.PreferencesTools;

import recs.RefineType;

import retrofit2.Response;

import tools.WRTools;

public class PreferenceStylePresenter extends BasePresenter<PreferenceStyleMvpView> {

    private WineType wineType;

    /**
     * These codes must stay clear of 0 and 1, which carry failures.
     */
    private static final int GET_STYLES_SUCCESS = 100;
    private static final int GET_SUGGESTIONS_SUCCESS = 102;

    public PreferenceStylePresenter(String repeatingWorkKey, WineType wineType, final PreferenceStyleMvpView view){
        super(repeatingWorkKey, view);
        this.wineType = wineType;
        // super.handleMessage runs first for every message, before the typed callbacks below.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message m) {
                super.handleMessage(m);
                if (m.what == GET_STYLES_SUCCESS) {
                    view.getStylesSuccess((ArrayList<PreferenceStyle>) m.obj);
                }
                else if (m.what == GET_SUGGESTIONS_SUCCESS) {
                    view.getSuggestionsSuccess((Recommendation)m.obj);
                }
            }
        };
        // Loading starts inside the constructor, so the view must be ready for
        // showProgressIndicator and then getStylesSuccess.
        view.showProgressIndicator();
        getStyles();
    }

    public void getStyles(){
        startRepeatingWork();
        threadPoolExecutor.execute(() -> {
            try {
                // Header rows are added only when wineType is WineType.ALL.
                ArrayList<PreferenceStyle> preferenceStyles = PreferenceStyle.addHeadersToPreferenceStyles(PreferencesTools.getInstance().getStyles(wineType, false, false), wineType == WineType.ALL);

                // Thread.interrupted also clears the interrupt flag, which is harmless because the
                // task ends here.
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.obtainMessage(GET_STYLES_SUCCESS, preferenceStyles).sendToTarget();
            } catch (WRException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    @Override
    public void pulledToRefresh(){
        super.pulledToRefresh();
        startRepeatingWork();
        threadPoolExecutor.execute(() -> {
            try {
                // Differs from getStyles only in passing true as the second argument to getStyles.
                ArrayList<PreferenceStyle> preferenceStyles = PreferenceStyle.addHeadersToPreferenceStyles(PreferencesTools.getInstance().getStyles(wineType, true, false), wineType == WineType.ALL);
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.obtainMessage(GET_STYLES_SUCCESS, preferenceStyles).sendToTarget();
            } catch (WRException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Unlike the two style loads, this method does not call startRepeatingWork.
     */
    public void getSuggestions(PreferenceStyle preferenceStyle, RefineType refineType){
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {
                Map<String, Object> map = new HashMap<>();
                map.put("style_id", preferenceStyle.getStyle().getId());
                map.put("type", preferenceStyle.getStyle().getType());
                // MORE_EXPERIENCE maps to "low_experience"; every other refine type, such as
                // CONFLICT, maps to "ambiguous".
                map.put("mode", refineType == RefineType.MORE_EXPERIENCE ? "low_experience" : "ambiguous");

                // Retrofit's execute runs the request synchronously on this pool thread.
                Response<ArrayList<Recommendation>> response = APISingleton.getService().getSuggestions(WRTools.getUserId(), map).execute();
                // An unsuccessful status, a null body or an empty list all become a WRException,
                // which is reported as what 0.
                if (!response.isSuccessful() || response.body() == null || response.body().size() <= 0) {
                    throw new WRException(response.errorBody());
                }
                // Only the first recommendation is sorted, tagged, given the refine type and
                // delivered; any later elements are ignored.
                response.body().get(0).sortRecommendations();
                response.body().get(0).addTagsToWines();
                response.body().get(0).setRefineType(refineType);
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.obtainMessage(GET_SUGGESTIONS_SUCCESS, response.body().get(0)).sendToTarget();
            } catch (WRException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()){
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
}
