// Stand-in for the Intercom SDK's UserAttributes (see Intercom.java for why): the name, e-mail and custom attributes
// the app sends, kept in a map that Intercom.updateUser copies.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
	final Map<String, Object> attributes;

	private UserAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public static class Builder {
		private final Map<String, Object> attributes = new HashMap<>();

		public Builder withName(String name) {
			attributes.put("name", name);
			return this;
		}

		public Builder withEmail(String email) {
			attributes.put("email", email);
			return this;
		}

		public Builder withCustomAttribute(String key, Object value) {
			attributes.put(key, value);
			return this;
		}

		public UserAttributes build() {
			return new UserAttributes(new HashMap<>(attributes));
		}
	}
}
