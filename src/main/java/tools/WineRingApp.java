/*
 * Runs once per process before any screen, setting up the shared context and the image and Places
 * libraries that other code relies on.
 */
package tools;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.libraries.places.api.Places;

/**
 * The SDK's Application: keeps the application context for the static helpers, sets up the image
 * pipeline before any screen inflates a SimpleDraweeView, and the Places client that the location
 * picker creates.
 */
public class WineRingApp extends Application {

    // The Google Places API key of the app.
    private static final String PLACES_API_KEY = "winering-places";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this line has run.
        context = getApplicationContext();

        // Images are decoded without Fresco's native code.
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true);
        builder.experiment().setNativeCodeDisabled(true);
        // The config has downsampling on, so large images are decoded closer to their shown size;
        // no drawee config is passed, and false skips Fresco's native loader.
        Fresco.initialize(this, builder.build(), null, false);

        // Places.createClient fails until this has run.
        Places.initialize(this, PLACES_API_KEY);
    }

    /**
     * Null before onCreate.
     */
    public static Context getAppContext() {
        return context;
    }
}
