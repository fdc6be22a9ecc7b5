// Stand-in for the Places SDK's FindCurrentPlaceRequest (see api/Places.java for why): the fields wanted of each
// place near the device.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class FindCurrentPlaceRequest {
	final List<Place.Field> placeFields;

	private FindCurrentPlaceRequest(List<Place.Field> placeFields) {
		this.placeFields = placeFields;
	}

	public static Builder builder(List<Place.Field> placeFields) {
		return new Builder(placeFields);
	}

	public static class Builder {
		private final List<Place.Field> placeFields;

		Builder(List<Place.Field> placeFields) {
			this.placeFields = placeFields;
		}

		public FindCurrentPlaceRequest build() {
			return new FindCurrentPlaceRequest(placeFields);
		}
	}
}
