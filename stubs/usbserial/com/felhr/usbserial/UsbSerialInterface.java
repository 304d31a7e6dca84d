/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.felhr.usbserial;

/**
 * Line settings and the callbacks of a USB serial device.
 */
public interface UsbSerialInterface {

	int DATA_BITS_8 = 8;

	int STOP_BITS_1 = 1;
	int STOP_BITS_15 = 3;
	int STOP_BITS_2 = 2;

	int PARITY_NONE = 0;
	int PARITY_ODD = 1;
	int PARITY_EVEN = 2;

	int FLOW_CONTROL_OFF = 0;

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}

	interface UsbCTSCallback {
		void onCTSChanged(boolean state);
	}

	interface UsbDSRCallback {
		void onDSRChanged(boolean state);
	}
}
