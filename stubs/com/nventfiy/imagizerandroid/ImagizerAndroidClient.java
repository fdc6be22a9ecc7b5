// Stand-in for the Imagizer Android client (com.nventfiy.imagizerandroid, spelled as the app imports it): no
// registry serves it. Builds resize URLs on the Imagizer host from the settings below; it fetches nothing.
package com.nventfiy.imagizerandroid;

import android.content.Context;

public class ImagizerAndroidClient {
	private final String host;
	private final Context context;
	private boolean autoDpr;
	private Integer quality;
	private String originHost;

	public ImagizerAndroidClient(String host, Context context) {
		this.host = host;
		this.context = context;
	}

	// With auto DPR every URL asks for the screen's density (dpr), so the server scales the size for it.
	public void setAutoDpr(boolean autoDpr) {
		this.autoDpr = autoDpr;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	// The server the Imagizer host fetches the original image from.
	public void setOriginHost(String originHost) {
		this.originHost = originHost;
	}

	public ImagizerAndroidUrl buildUrl(String path) {
		ImagizerAndroidUrl url = new ImagizerAndroidUrl("https", host, path);
		if (originHost != null) {
			url.addParam("hostname", originHost);
		}
		if (quality != null) {
			url.addParam("quality", quality);
		}
		if (autoDpr) {
			float density = context.getResources().getDisplayMetrics().density;
			url.addParam("dpr", density == (int) density ? Integer.toString((int) density) : Float.toString(density));
		}
		return url;
	}
}
