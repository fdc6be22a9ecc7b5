// Stand-in for the Imagizer Android client's URL (see ImagizerAndroidClient.java for why): scheme, host, path and
// query parameters in the order they were added; adding a name again replaces its value.
package com.nventfiy.imagizerandroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImagizerAndroidUrl {
	private final String scheme;
	private final String host;
	private final String path;
	private final Map<String, String> params = new LinkedHashMap<>();

	ImagizerAndroidUrl(String scheme, String host, String path) {
		this.scheme = scheme;
		this.host = host;
		this.path = path.startsWith("/") ? path : "/" + path;
	}

	public ImagizerAndroidUrl addParam(String name, String value) {
		params.put(name, value);
		return this;
	}

	public ImagizerAndroidUrl addParam(String name, int value) {
		return addParam(name, Integer.toString(value));
	}

	@Override
	public String toString() {
		StringBuilder url = new StringBuilder(scheme).append("://").append(host).append(path);
		char separator = '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			separator = '&';
		}
		return url.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
