// Stand-in for the Places SDK's widget.AutocompleteSupportFragment (see api/Places.java for why). A search box: on
// the keyboard's search action it looks the text up through the PlacesClient stand-in, shows the best match's name
// and hands that place (with the fields set by setPlaceFields) to the listener; with no match the listener gets an
// error status. Places must be initialized first, as in the SDK.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
	private List<Place.Field> placeFields = new ArrayList<>();
	private CharSequence hint;
	private PlaceSelectionListener listener;
	private EditText searchBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		searchBox = new EditText(inflater.getContext());
		searchBox.setHint(hint);
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBox.setOnEditorActionListener((view, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				search(view.getText().toString());
				return true;
			}
			return false;
		});
		return searchBox;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		searchBox = null;
	}

	public void setPlaceFields(List<Place.Field> placeFields) {
		this.placeFields = placeFields;
	}

	public void setHint(CharSequence hint) {
		this.hint = hint;
		if (searchBox != null) {
			searchBox.setHint(hint);
		}
	}

	public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
		this.listener = listener;
	}

	// The stand-in client's tasks are complete when returned, so their results are read at once.
	private void search(String query) {
		PlacesClient client = Places.createClient(requireContext());
		List<AutocompletePrediction> predictions = client.findAutocompletePredictions(FindAutocompletePredictionsRequest.builder().setQuery(query).build())
				.getResult().getAutocompletePredictions();
		if (listener == null) {
			return;
		}
		if (predictions.isEmpty()) {
			listener.onError(new Status(CommonStatusCodes.ERROR, "No place matches \"" + query + "\"."));
			return;
		}
		// The first prediction is taken without asking the user, unlike the SDK widget, which
		// opens its own autocomplete screen listing the predictions for the user to choose from.
		AutocompletePrediction best = predictions.get(0);
		Place place = client.fetchPlace(FetchPlaceRequest.builder(best.getPlaceId(), placeFields).build()).getResult().getPlace();
		searchBox.setText(best.getPrimaryText(null));
		listener.onPlaceSelected(place);
	}
}
