// Stand-in for the Places SDK's FindAutocompletePredictionsRequest (see api/Places.java for why): the typed text
// and, optionally, the box whose centre the results are sorted around.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.RectangularBounds;

public class FindAutocompletePredictionsRequest {
	final String query;
	final RectangularBounds locationBias;

	private FindAutocompletePredictionsRequest(String query, RectangularBounds locationBias) {
		this.query = query;
		this.locationBias = locationBias;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private String query;
		private RectangularBounds locationBias;

		public Builder setQuery(String query) {
			this.query = query;
			return this;
		}

		public Builder setLocationBias(RectangularBounds locationBias) {
			this.locationBias = locationBias;
			return this;
		}

		public FindAutocompletePredictionsRequest build() {
			return new FindAutocompletePredictionsRequest(query, locationBias);
		}
	}
}
