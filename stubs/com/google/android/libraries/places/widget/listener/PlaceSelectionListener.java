// Stand-in for the Places SDK's widget.listener.PlaceSelectionListener (see api/Places.java for why): told which
// place the user picked in AutocompleteSupportFragment, or why none was.
package com.google.android.libraries.places.widget.listener;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {
	void onPlaceSelected(@NonNull Place place);

	void onError(@NonNull Status status);
}
