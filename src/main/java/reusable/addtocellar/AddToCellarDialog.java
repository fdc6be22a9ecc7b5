/*
 * Lets the user pick a vintage, a collection and a group, then hands the chosen values to a
 * callback. onCreateDialog finds the callback (parent fragment first, then activity), onResume
 * sizes the window and creates a presenter that loads the user's collections, and
 * loadCollectionsDone stores them, pre-filling the pickers when only one choice exists. Each
 * button opens a SelectItemDialog built from that list; groups come from the chosen collection's
 * first version, so the group picker depends on the collection already being chosen. Save
 * validates the three fields, dismisses, and passes resolved objects rather than strings.
 */
package reusable.addtocellar;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import models.Collection;

import reusable.SelectItemDialog;
import reusable.SelectItemDialog.SelectItemDialogListener;

import tools.WRTools;

import views.WRButton;
import views.WRButtonView;
import views.WRVintageButton;

public class AddToCellarDialog extends BaseDialogFragment implements SelectItemDialog.SelectItemDialogListener, AddToCellarMvpView {

    /**
     * Remains null if neither the parent fragment nor the activity implements
     * AddToCellarInterface.
     */
    private AddToCellarInterface addToCellarInterface;
    private AddToCellarPresenter presenter;

    /**
     * Starts empty and is replaced when loading finishes; every name lookup and the collection
     * picker read this list.
     */
    private ArrayList<Collection> collections = new ArrayList<>();

    protected WRButtonView groupButton;
    protected WRButtonView cellarButton;
    protected WRVintageButton vintageButton;
    protected WRButton save;

    private boolean fromProcess;
    /**
     * -1 means no preset vintage; any other value is shown on the vintage button at setup.
     */
    private int vintage;

    public void cancelClicked() {

        dismiss();
    }

    @Override
    public void bindViews() {
        super.bindViews();

        vintageButton = (WRVintageButton) getView().findViewById(R.id.vintage_button);
        cellarButton = (WRButtonView) getView().findViewById(R.id.cellarButton);
        groupButton = (WRButtonView) getView().findViewById(R.id.groupButton);
        save = (WRButton) getView().findViewById(R.id.save_ac);

        getView().findViewById(R.id.cancel_ac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelClicked();
            }
        });

        getView().findViewById(R.id.save_ac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClicked();
            }
        });

        vintageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVintage();
            }
        });
    }

    /**
     * Checks collection, then group, then vintage; the first missing one shows a message, and for
     * the two pickers a red box, and stops the save.
     */
    public void saveClicked() {
        if (WRTools.isNullOrWhitespace(cellarButton.getText()))
        {
            showSnackBar(getString(R.string.please_select_collection));
            cellarButton.addErrorBox();
            return;
        }

        if (WRTools.isNullOrWhitespace(groupButton.getText())) {
            showSnackBar(getString(R.string.please_select_group));
            groupButton.addErrorBox();
            return;
        }

        // -1 from the conversion is treated as no valid vintage.
        if (WRTools.getVintageIntFromString(vintageButton.getText().toString()) == -1) {
            showSnackBar(getString(R.string.vintage_required));
            return;
        }

        // Dismisses first, then resolves the button texts back to model objects by
        // case-insensitive name and reports them.
        dismiss();
        addToCellarInterface.addToCellar(WRTools.getVintageIntFromString(vintageButton.getText().toString()), getCollectionWithName(cellarButton.getText()), getGroupWithName(groupButton.getText()));
    }

    public void changeVintage() {
        ArrayList<String> strings = new ArrayList<>();

        // The non-vintage label heads the list, followed by the 100 most recent years in
        // descending order: with current year Y the list is the label, Y, Y-1 … Y-99, 101 entries.
        strings.add(getContext().getString(R.string.nonvintage).toUpperCase());
        int currentYear = new GregorianCalendar().get(Calendar.YEAR);
        for (int i = currentYear; i > currentYear-100; i--)
        {
            strings.add(String.valueOf(i));
        }

        // Passing this as listener routes the choice to itemSelected below, which serves only the
        // vintage picker.
        SelectItemDialog selectItem = SelectItemDialog.newInstance(vintageButton.getText().toString(),strings,this);
        selectItem.show(getChildFragmentManager(), selectItem.getClass().getSimpleName());
    }

    public AddToCellarDialog() {
        // The public no-argument constructor is what fragment recreation calls, so the style is
        // set here.
        setStyle(STYLE_NO_FRAME, R.style.SelectItemDialog);
    }

    public static AddToCellarDialog newInstance(boolean fromProcess, int vintage) {

        AddToCellarDialog pf = new AddToCellarDialog();
        Bundle args = new Bundle();

        args.putBoolean("fromProcess", fromProcess);
        args.putInt("vintage", vintage);

        pf.setArguments(args);
        return pf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_to_cellar, container);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        fromProcess = getArguments().getBoolean("fromProcess",false);
        vintage = getArguments().getInt("vintage");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(presenter!= null) {
            presenter.detachView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new presenter with this key, and its constructor starts loading
        // collections right away.
        repeatingWorkKey = "addtocellar";
        // Fixed 300 dp wide, converted to pixels, with height following content.
        int width = WRTools.convertDpToPixel(300);
        getDialog().getWindow().setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
        presenter = new AddToCellarPresenter(repeatingWorkKey,this);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // The "isSKS" preference only changes the wording between collection and cellar; behaviour
        // is the same.
        if (WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
            cellarButton.titleTextView.setText(getString(R.string.choose_collection));
            cellarButton.setPlaceHolderString(getString(R.string.choose_collection));
        } else {
            cellarButton.titleTextView.setText(getString(R.string.choose_cellar));
            cellarButton.setPlaceHolderString(getString(R.string.choose_cellar));
        }

        if (vintage != -1) {
            vintageButton.setText(WRTools.getVintageStringFromInt(vintage));
            vintageButton.switchToBlueOutline();
        }

        // When opened as a step in a longer flow, the save button reads as continue.
        if (fromProcess) {
            save.setText(getString(R.string.continue_string));
        }

        cellarButton.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                WRTools.hideKeyboard(cellarButton);
                ArrayList<String> strings = new ArrayList<>();
                for (Collection c:collections) {
                    strings.add(c.getName());
                }
                SelectItemDialog selectItem = SelectItemDialog.newInstance(cellarButton.getText(), strings, new SelectItemDialogListener() {
                    @Override
                    public void itemSelected(Parcelable item, String value) {
                        // Choosing a different collection, or none, clears the group, since groups
                        // belong to a collection; re-picking the same one keeps it.
                        if (value == null || !value.equals(cellarButton.getText())) {
                            groupButton.setText("");
                        }
                        cellarButton.setText(value);
                    }
                });
                selectItem.show(getChildFragmentManager(), selectItem.getClass().getSimpleName());
            }

            @Override
            public void buttonWasCleared() {

            }
        });

        groupButton.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                // The group list is built from the chosen collection, so nothing opens until one
                // is chosen.
                if (WRTools.isNullOrWhitespace(cellarButton.getText()))
                {
                    showSnackBar(getString(R.string.please_select_collection));

                }
                else
                {
                    WRTools.hideKeyboard(groupButton);
                    Collection collection = getCollectionWithName(cellarButton.getText());
                    ArrayList<String> strings = new ArrayList<>();
                    // Only the first version's groups are offered, matching what getGroupWithName
                    // searches.
                    for (Collection.Version.Group g:collection.getFirstVersion().getGroups()) {
                        strings.add(g.getName());
                    }
                    SelectItemDialog selectItem = SelectItemDialog.newInstance(groupButton.getText(), strings, new SelectItemDialogListener() {
                        @Override
                        public void itemSelected(Parcelable item, String value) {
                            groupButton.setText(value);
                        }
                    });
                    selectItem.show(getChildFragmentManager(), selectItem.getClass().getSimpleName());
                }
            }

            @Override
            public void buttonWasCleared() {
            }
        });
    }

    /**
     * Case-insensitive match returning the first hit, or null if no collection has that name.
     */
    public Collection getCollectionWithName(String name) {
        for(Collection collection:collections)
        {
            if(collection.getName().equalsIgnoreCase(name))
            {
                return collection;
            }
        }
        return null;
    }

    /**
     * Searches the groups of the collection currently named on the cellar button, not a collection
     * passed in.
     */
    public Collection.Version.Group getGroupWithName(String name) {
        for(Collection.Version.Group group:getCollectionWithName(cellarButton.getText()).getFirstVersion().getGroups())
        {
            if(group.getName().equalsIgnoreCase(name))
            {
                return group;
            }
        }
        return null;
    }

    @Override
    public void itemSelected(Parcelable item, String value) {
        vintageButton.switchToBlueOutline();
        vintageButton.setText(value);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A parent fragment that implements the interface takes precedence over the activity.
        if (getParentFragment() != null && getParentFragment() instanceof AddToCellarInterface) {
            addToCellarInterface = (AddToCellarInterface) getParentFragment();
        } else if (getActivity() != null && getActivity() instanceof AddToCellarInterface) {
            addToCellarInterface = (AddToCellarInterface) getActivity();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public interface AddToCellarInterface {
        void addToCellar(int vintage, Collection collection, Collection.Version.Group group);
    }

    @Override
    public void loadCollectionsDone(ArrayList<Collection> result) {
        collections = result;

        // With exactly one collection it is pre-selected, and if its first version has exactly one
        // group that is pre-selected too, so the user may only need to pick a vintage.
        if (collections.size() == 1) {
            Collection c = collections.get(0);
            cellarButton.setText(c.getName());
            if (c.getFirstVersion().getGroups().size() == 1) {
                groupButton.setText(c.getFirstVersion().getGroups().get(0).getName());
            }
        }
    }
}
