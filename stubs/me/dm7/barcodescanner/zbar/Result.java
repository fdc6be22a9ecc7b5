// Stand-in for the ZBar barcode scanner's Result (see ZBarScannerView.java for why): one decoded barcode.
package me.dm7.barcodescanner.zbar;

public class Result {
	private final String contents;
	private final BarcodeFormat barcodeFormat;

	/**
	 * dm7's Result is filled by setters instead.
	 */
	public Result(String contents, BarcodeFormat barcodeFormat) {
		this.contents = contents;
		this.barcodeFormat = barcodeFormat;
	}

	public String getContents() {
		return contents;
	}

	public BarcodeFormat getBarcodeFormat() {
		return barcodeFormat;
	}
}
