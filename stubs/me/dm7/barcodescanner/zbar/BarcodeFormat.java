// Stand-in for the ZBar barcode scanner's BarcodeFormat (see ZBarScannerView.java for why): the formats the app
// asks the scanner for.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
	CODE128
}
