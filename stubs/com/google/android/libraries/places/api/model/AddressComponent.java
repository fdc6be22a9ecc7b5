// Stand-in for the Places SDK's AddressComponent (see api/Places.java for why): one part of an address and its
// types ("locality", "country", ...).
package com.google.android.libraries.places.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Lacks the SDK's getShortName().
 */
public class AddressComponent {
	private final String name;
	private final List<String> types;

	public AddressComponent(String name, String... types) {
		this.name = name;
		this.types = Arrays.asList(types);
	}

	public String getName() {
		return name;
	}

	public List<String> getTypes() {
		return types;
	}
}
