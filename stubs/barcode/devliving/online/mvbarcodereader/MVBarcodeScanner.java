/*
 * Stand-in for the barcode scanner library (devliving.online.mvbarcodereader), which no registry
 * here serves: only the members this app calls, written from its callers. The camera is a
 * device: the scanner's screen is asked for its result, which the host delivers as the scanner
 * would, in an Intent whose "Barcode" extra holds a Barcode.
 */
package devliving.online.mvbarcodereader;

import android.app.Activity;
import android.content.Intent;

/**
 * Launches a barcode scan whose result comes back to the activity's onActivityResult.
 */
public class MVBarcodeScanner {

	/** Action of the scanner's screen. */
	public static final String ACTION_SCAN = "devliving.online.mvbarcodereader.SCAN";

	public enum ScanningMode {
		/**
		 * Only SINGLE_AUTO here; the library also has SINGLE_MANUAL and MULTIPLE.
		 */
		SINGLE_AUTO
	}

	private final ScanningMode mode;
	private final int[] formats;

	private MVBarcodeScanner(ScanningMode mode, int[] formats) {
		this.mode = mode;
		this.formats = formats;
	}

	/**
	 * Asks for a scan with the given request code.
	 */
	public void launchScanner(Activity activity, int requestCode) {
		Intent intent = new Intent(ACTION_SCAN);
		intent.putExtra("ScanningMode", mode.name());
		intent.putExtra("Formats", formats);
		activity.startActivityForResult(intent, requestCode);
	}

	public static class Builder {
		private ScanningMode mode = ScanningMode.SINGLE_AUTO;
		private int[] formats = new int[0];

		public Builder setScanningMode(ScanningMode mode) {
			this.mode = mode;
			return this;
		}

		public Builder setFormats(int... formats) {
			this.formats = formats;
			return this;
		}

		public MVBarcodeScanner build() {
			return new MVBarcodeScanner(mode, formats);
		}
	}
}
