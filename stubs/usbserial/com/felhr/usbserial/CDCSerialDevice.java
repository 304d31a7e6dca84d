/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Driver of a serial device that talks CDC ACM.
 */
public class CDCSerialDevice extends UsbSerialDevice {

	public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}
}
