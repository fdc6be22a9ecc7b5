// Stand-in for the Places SDK's PlaceLikelihood (see api/Places.java for why): a place near the device; the
// stand-in's answer lists them nearest first.
package com.google.android.libraries.places.api.model;

/**
 * Lacks the SDK's getLikelihood() value.
 */
public class PlaceLikelihood {
	private final Place place;

	public PlaceLikelihood(Place place) {
		this.place = place;
	}

	public Place getPlace() {
		return place;
	}
}
