/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode, which no registry here serves:
 * only the member this app reads, the barcode's raw text.
 */
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A barcode read by the scanner.
 */
public class Barcode implements Parcelable {

	public String rawValue;

	public Barcode(String rawValue) {
		this.rawValue = rawValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels only rawValue, unlike the real Barcode.
		dest.writeString(rawValue);
	}

	public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel source) {
			return new Barcode(source.readString());
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
