// Stand-in for the Places SDK's FetchPlaceRequest (see api/Places.java for why): a place id and the fields wanted.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

/**
 * Keeps the place id and fields without getters, unlike the Places SDK's request, which offers
 * getPlaceId and getPlaceFields.
 */
public class FetchPlaceRequest {
	final String placeId;
	final List<Place.Field> placeFields;

	private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
		this.placeId = placeId;
		this.placeFields = placeFields;
	}

	public static Builder builder(String placeId, List<Place.Field> placeFields) {
		return new Builder(placeId, placeFields);
	}

	public static class Builder {
		private final String placeId;
		private final List<Place.Field> placeFields;

		Builder(String placeId, List<Place.Field> placeFields) {
			this.placeId = placeId;
			this.placeFields = placeFields;
		}

		public FetchPlaceRequest build() {
			return new FetchPlaceRequest(placeId, placeFields);
		}
	}
}
