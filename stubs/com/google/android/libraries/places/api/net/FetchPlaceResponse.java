// Stand-in for the Places SDK's FetchPlaceResponse (see api/Places.java for why): the place asked for.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public class FetchPlaceResponse {
	private final Place place;

	FetchPlaceResponse(Place place) {
		this.place = place;
	}

	public Place getPlace() {
		return place;
	}
}
