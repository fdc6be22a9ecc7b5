// Stand-in for the Places SDK's Place (see api/Places.java for why). A place of the stand-in's list; like the SDK's,
// a Place handed to the app holds only the fields it asked for, the others are null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Place {
	/**
	 * Five fields only; the SDK's Place.Field has many more, such as PHONE_NUMBER and RATING.
	 */
	public enum Field { ID, NAME, ADDRESS, LAT_LNG, ADDRESS_COMPONENTS }

	private final String id;
	private final String name;
	private final String address;
	private final LatLng latLng;
	private final AddressComponents addressComponents;

	public Place(String id, String name, String address, LatLng latLng, AddressComponents addressComponents) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.latLng = latLng;
		this.addressComponents = addressComponents;
	}

	// A copy holding only the given fields.
	public Place withOnly(List<Field> fields) {
		return new Place(fields.contains(Field.ID) ? id : null,
				fields.contains(Field.NAME) ? name : null,
				fields.contains(Field.ADDRESS) ? address : null,
				fields.contains(Field.LAT_LNG) ? latLng : null,
				fields.contains(Field.ADDRESS_COMPONENTS) ? addressComponents : null);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public AddressComponents getAddressComponents() {
		return addressComponents;
	}
}
