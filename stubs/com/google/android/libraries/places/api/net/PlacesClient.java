// Stand-in for the Places SDK's PlacesClient (see api/Places.java for why). Answers from the small place list
// below: current places are all of them, nearest to the device's last known location first; autocomplete keeps the
// places whose name or address contains the typed text, nearest to the centre of the bias box first; fetchPlace
// looks a place up by id. Every answer is an already completed Task.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlacesClient {
	private static final List<Place> PLACES = Arrays.asList(
			place("stub-ferry-building", "Ferry Building Marketplace", "1 Ferry Building", "San Francisco", "CA", "United States", 37.7955, -122.3937),
			place("stub-oxbow", "Oxbow Public Market", "610 1st St", "Napa", "CA", "United States", 38.3016, -122.2835),
			place("stub-healdsburg-plaza", "Healdsburg Plaza", "217 Healdsburg Ave", "Healdsburg", "CA", "United States", 38.6105, -122.8694),
			place("stub-pike-place", "Pike Place Market", "85 Pike St", "Seattle", "WA", "United States", 47.6097, -122.3422),
			place("stub-chelsea-market", "Chelsea Market", "75 9th Ave", "New York", "NY", "United States", 40.7424, -74.0061),
			place("stub-borough-market", "Borough Market", "8 Southwark St", "London", "England", "United Kingdom", 51.5055, -0.0910),
			place("stub-cite-du-vin", "La Cité du Vin", "134 Quai de Bacalan", "Bordeaux", "Nouvelle-Aquitaine", "France", 44.8625, -0.5502));

	private final Context context;

	public PlacesClient(Context context) {
		this.context = context;
	}

	private static Place place(String id, String name, String street, String city, String region, String country, double lat, double lng) {
		AddressComponents components = new AddressComponents(
				new AddressComponent(street, "street_address"),
				new AddressComponent(city, "locality", "political"),
				new AddressComponent(region, "administrative_area_level_1", "political"),
				new AddressComponent(country, "country", "political"));
		return new Place(id, name, street + ", " + city + ", " + region + ", " + country, new LatLng(lat, lng), components);
	}

	private static List<Place> nearestFirst(List<Place> places, double lat, double lng) {
		List<Place> sorted = new ArrayList<>(places);
		sorted.sort(Comparator.comparingDouble(p -> {
			float[] meters = new float[1];
			Location.distanceBetween(lat, lng, p.getLatLng().latitude, p.getLatLng().longitude, meters);
			return meters[0];
		}));
		return sorted;
	}

	// Throws SecurityException without a location permission, as the SDK does.
	public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
		Location here = LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
		if (here == null) {
			return Tasks.forException(new IllegalStateException("The device's location is not known."));
		}
		List<PlaceLikelihood> likelihoods = new ArrayList<>();
		for (Place place : nearestFirst(PLACES, here.getLatitude(), here.getLongitude())) {
			likelihoods.add(new PlaceLikelihood(place.withOnly(request.placeFields)));
		}
		return Tasks.forResult(new FindCurrentPlaceResponse(likelihoods));
	}

	public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
		String query = request.query == null ? "" : request.query.trim().toLowerCase(Locale.ROOT);
		List<Place> matches = new ArrayList<>();
		if (!query.isEmpty()) {
			for (Place place : PLACES) {
				if (place.getName().toLowerCase(Locale.ROOT).contains(query) || place.getAddress().toLowerCase(Locale.ROOT).contains(query)) {
					matches.add(place);
				}
			}
		}
		if (request.locationBias != null) {
			LatLng sw = request.locationBias.getSouthwest();
			LatLng ne = request.locationBias.getNortheast();
			matches = nearestFirst(matches, (sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		}
		List<AutocompletePrediction> predictions = new ArrayList<>();
		for (Place place : matches) {
			predictions.add(new AutocompletePrediction(place.getId(), place.getName(), place.getAddress()));
		}
		return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
	}

	public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
		for (Place place : PLACES) {
			if (place.getId().equals(request.placeId)) {
				return Tasks.forResult(new FetchPlaceResponse(place.withOnly(request.placeFields)));
			}
		}
		// An unknown id fails here with IllegalArgumentException; the SDK's Task fails with an
		// ApiException.
		return Tasks.forException(new IllegalArgumentException("No place has the id " + request.placeId + "."));
	}
}
