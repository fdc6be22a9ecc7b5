// Stand-in for the Places SDK's AddressComponents (see api/Places.java for why): the parts of a place's address.
package com.google.android.libraries.places.api.model;

import java.util.Arrays;
import java.util.List;

public class AddressComponents {
	private final List<AddressComponent> components;

	public AddressComponents(AddressComponent... components) {
		this.components = Arrays.asList(components);
	}

	public List<AddressComponent> asList() {
		return components;
	}
}
