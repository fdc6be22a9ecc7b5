// Stand-in for the Places SDK's AutocompletePrediction (see api/Places.java for why): a place matching the typed
// text; primary text is its name, secondary text its address. The style argument is not applied (the app passes null).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {
	private final String placeId;
	private final String primaryText;
	private final String secondaryText;

	public AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
		this.placeId = placeId;
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
	}

	public String getPlaceId() {
		return placeId;
	}

	public SpannableString getPrimaryText(CharacterStyle matchStyle) {
		return new SpannableString(primaryText);
	}

	public SpannableString getSecondaryText(CharacterStyle matchStyle) {
		return new SpannableString(secondaryText);
	}
}
