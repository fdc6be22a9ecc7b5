/*
 * Gives the app its own scanner view type, built from a Context alone. All scanning behaviour
 * comes unchanged from ZBarScannerView.
 */
package views;

import android.content.Context;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * The app's barcode scanner view: ZBar's scanner view, which the scan screen configures (formats,
 * result handler, aspect tolerance) and starts and stops with its own lifecycle.
 */
public class WRScanner extends ZBarScannerView {
    public WRScanner(Context context) {
        super(context);
    }
}
