// Stand-in for the ZBar barcode scanner view (me.dm7.barcodescanner.zbar.ZBarScannerView). The served 1.9.8 is built
// on the pre-AndroidX support library and decodes camera frames with ZBar's native library, which neither loads on
// this host nor has a camera to read. A plain dark FrameLayout while the camera is on; a decoded barcode is handed in
// through onBarcodeDecoded (what the decoder would do; call it on the main thread) and reaches the result handler
// only while the camera is on and only in one of the formats set up.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout {
	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	private List<BarcodeFormat> formats = new ArrayList<>();
	private List<BarcodeFormat> scannerFormats = new ArrayList<>();
	private ResultHandler resultHandler;
	private boolean cameraOn;

	public ZBarScannerView(Context context) {
		super(context);
	}

	public void setFormats(List<BarcodeFormat> formats) {
		this.formats = new ArrayList<>(formats);
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	// Readies the decoder for the formats set so far.
	public void setupScanner() {
		scannerFormats = new ArrayList<>(formats);
	}

	// How far a camera preview size's aspect ratio may differ from the view's; there is no preview here to size.
	public void setAspectTolerance(float aspectTolerance) {
	}

	public void startCamera() {
		cameraOn = true;
		setBackgroundColor(Color.BLACK);
	}

	public void stopCamera() {
		cameraOn = false;
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void onBarcodeDecoded(String contents, BarcodeFormat format) {
		if (!cameraOn || resultHandler == null || !scannerFormats.contains(format)) {
			return;
		}
		// Here the handler stays set and the camera stays on after a result, so every later decode
		// reaches it too. dm7's view stops the preview and clears the handler after each result,
		// until resumeCameraPreview is called.
		resultHandler.handleResult(new Result(contents, format));
	}
}
