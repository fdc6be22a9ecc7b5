/*
 * Shows a fixed-width popup that describes one preference style and offers up to three actions:
 * refine for more experience, resolve a conflict, or get recommendations. Each action appears only
 * when the style's matching flag is set. The style arrives through the fragment arguments, and the
 * listener is set through newInstance. getDataFromIntent must fill the style, and bindViews must
 * assign the view fields, before setupLayout reads them. Opening the dialog and choosing either
 * refine action post analytics JSON on the default EventBus. Every action hands the style to the
 * listener, when one is set, and then dismisses.
 */
package preferences.preferencestyle;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import models.PreferenceStyle;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import recs.RefineType;

import tools.WRTools;

import views.WRTextView;

public class PreferenceStyleDialog extends BaseDialogFragment {

    public PreferenceStyleDialog(){
        // STYLE_NO_FRAME drops the framework's dialog frame, so only the inflated layout under the
        // SelectItemDialog theme is shown.
        setStyle(STYLE_NO_FRAME, R.style.SelectItemDialog);
    }

    private PreferenceStyle preferenceStyle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_preference_style, container);
    }

    /**
     * The style goes into the arguments bundle under "preferenceStyle", the key getDataFromIntent
     * reads back. The listener is only kept in a field and is not in the bundle.
     */
    public static PreferenceStyleDialog newInstance(PreferenceStyle style, PreferenceStyleDialogListener preferenceStyleDialogListener){
        PreferenceStyleDialog preferenceStyleDialog = new PreferenceStyleDialog();
        preferenceStyleDialog.setPreferenceStyleDialogListener(preferenceStyleDialogListener);
        Bundle args = new Bundle();
        args.putParcelable("preferenceStyle", style);
        preferenceStyleDialog.setArguments(args);
        return preferenceStyleDialog;
    }

    @Override
    public void getDataFromIntent(){
        super.getDataFromIntent();
        // Needs the arguments set, as newInstance does. Without them getArguments returns null and
        // this line throws.
        preferenceStyle = getArguments().getParcelable("preferenceStyle");
    }

    @Override
    public void onResume(){
        super.onResume();
        // Width is 300 dp converted to pixels for the screen density, and height follows the
        // content.
        int pixelWidth = WRTools.convertDpToPixel(300);
        getDialog().getWindow().setLayout(pixelWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
        // This analytics event is posted on every resume, so returning to the dialog posts it
        // again. A JSON error is only logged, and the dialog still shows.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("analyticsType", "analytics");
            jsonObject.put("event", "view_preference_style");
            // The event carries both the preference style's own id and the id and name of the
            // style it wraps.
            jsonObject.put("preference_style_id", preferenceStyle.getId());
            jsonObject.put("style_name", preferenceStyle.getStyle().getName());
            jsonObject.put("style_id", preferenceStyle.getStyle().getId());
            EventBus.getDefault().post(jsonObject);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * These are option rows that setupLayout may hide. recs_2 holds the recommendations row bound
     * from R.id.recs.
     */
    protected LinearLayout conflicts;
    protected LinearLayout suggestions;
    protected LinearLayout recs_2;
    protected WRTextView textView;
    protected WRTextView titleTextView;

    @Override
    public void setupLayout(){
        super.setupLayout();

        titleTextView.setText(preferenceStyle.getStyle().getName());
        textView.setText(preferenceStyle.getStyle().getDescription());
        // Each row is set to GONE, taking no space, when its flag is false. For example, isRefine
        // true, isConflict false and isAppealing true leaves only the suggestions and recs rows
        // showing.
        if (!preferenceStyle.isRefine()){
            suggestions.setVisibility(View.GONE);
        }
        if (!preferenceStyle.isConflict()){
            conflicts.setVisibility(View.GONE);
        }
        if (!preferenceStyle.isAppealing()){
            recs_2.setVisibility(View.GONE);
        }

    }

    @Override
    public void bindViews(){
        super.bindViews();
        textView = getView().findViewById(R.id.dialog_text);
        titleTextView = getView().findViewById(R.id.dialog_title);
        conflicts = getView().findViewById(R.id.conflicts);
        suggestions = getView().findViewById(R.id.suggestions);
        recs_2 = getView().findViewById(R.id.recs);

        // The row container and its text label get the same handler, so tapping either one
        // triggers the action.
        getView().findViewById(R.id.suggestions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionsClicked();
            }
        });

        getView().findViewById(R.id.suggestions_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionsClicked();
            }
        });

        getView().findViewById(R.id.conflicts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conflictsClicked();
            }
        });

        getView().findViewById(R.id.conflicts_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conflictsClicked();
            }
        });

        getView().findViewById(R.id.recs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recsClicked();
            }
        });

        getView().findViewById(R.id.recs_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recsClicked();
            }
        });
    }

    /**
     * Null when none was given; the click handlers then only dismiss.
     */
    private PreferenceStyleDialogListener preferenceStyleDialogListener;

    public void setPreferenceStyleDialogListener(PreferenceStyleDialogListener preferenceStyleDialogListener) {
        this.preferenceStyleDialogListener = preferenceStyleDialogListener;
    }

    /**
     * Posts a gain_experience analytics event, then asks the listener for MORE_EXPERIENCE
     * suggestions. It dismisses whether or not a listener exists.
     */
    public void suggestionsClicked(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("analyticsType", "analytics");
            jsonObject.put("event", "recommendation");
            jsonObject.put("type", "gain_experience");
            jsonObject.put("success", true);
            EventBus.getDefault().post(jsonObject);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        if(preferenceStyleDialogListener != null) {
            preferenceStyleDialogListener.getSuggestions(preferenceStyle, RefineType.MORE_EXPERIENCE);
        }
        dismiss();
    }

    /**
     * Follows the same steps as suggestionsClicked but uses type resolve_conflict and
     * RefineType.CONFLICT.
     */
    public void conflictsClicked(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("analyticsType", "analytics");
            jsonObject.put("event", "recommendation");
            jsonObject.put("type", "resolve_conflict");
            jsonObject.put("success", true);
            EventBus.getDefault().post(jsonObject);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        if(preferenceStyleDialogListener != null) {
            preferenceStyleDialogListener.getSuggestions(preferenceStyle, RefineType.CONFLICT);
        }
        dismiss();
    }

    /**
     * Unlike the other two actions, this one posts no analytics event.
     */
    public void recsClicked(){
        if(preferenceStyleDialogListener != null) {
            preferenceStyleDialogListener.getRecs(preferenceStyle);
        }
        dismiss();
    }

    /**
     * PreferenceStyleFragment implements this. getSuggestions receives the style and the chosen
     * refine type, and getRecs receives only the style.
     */
    public interface PreferenceStyleDialogListener {
        void getSuggestions(PreferenceStyle style, RefineType refineType);
        void getRecs(PreferenceStyle style);
    }
}
