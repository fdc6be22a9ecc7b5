package wine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ringit.wineringsdk.R;

import home.HomeActivityFront;
import start.App;
import tools.WRTools;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WineExploreTest {
	@Test
	public void explore() throws Exception {
		shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7599);
		here.setLongitude(-122.4148);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		HomeActivityFront home = App.home();
		System.out.println("LAT " + WRTools.getSharedPreferences().getFloat("mostRecentLat", 0) + " enabled=" + WRTools.isLocationEnabled() + " gps=" + WRTools.isGooglePlayServicesAvailable(home));
		WinesActivity wines = WineScreens.open(home, "Cabernet", "Reserve Cabernet Sauvignon");
		WineDetailFragment card = WineScreens.card(wines);
		System.out.println("WTB " + card.wtbView.getVisibility());
		card.wtbView.performClick();
		Activity wtb = App.follow(wines);
		System.out.println("TOP " + wtb.getClass().getName() + " " + App.texts(wtb));
		System.out.println(App.picture(wtb, "winetest-wtb"));
	}
}
