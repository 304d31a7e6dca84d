/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves:
 * only the members this app calls, written from its callers. The device's far end is a
 * LineaSerie, on which a run plays the station.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * A USB serial device opened in synchronous mode: its bytes are read and written through
 * its streams, and its line settings reach the far end of the line.
 */
public abstract class UsbSerialDevice implements UsbSerialInterface {

	/** Silicon Labs, maker of the USB serial chip of SportIdent stations. */
	private static final int VID_SILABS = 0x10C4;

	protected final UsbDevice device;
	protected final UsbDeviceConnection connection;

	private LineaSerie oLinea;
	private SerialInputStream inputStream;
	private SerialOutputStream outputStream;

	protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		this.device = device;
		this.connection = connection;
	}

	/**
	 * @return The driver for the device, or null when the device is not a supported serial device
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		// Silicon Labs devices get a CDCSerialDevice here; the library gives them
		// CP2102SerialDevice and also drives other chips this stub rejects.
		if (isSupported(device))
			return new CDCSerialDevice(device, connection);
		return null;
	}

	/**
	 * A device is supported when it is of the CDC class or carries a Silicon Labs serial chip.
	 */
	public static boolean isSupported(UsbDevice device) {
		return device.getDeviceClass() == UsbConstants.USB_CLASS_COMM || device.getVendorId() == VID_SILABS;
	}

	/**
	 * Opens the device for synchronous reads and writes through its streams.
	 *
	 * @return false when there is no open connection to the device
	 */
	public boolean syncOpen() {
		if (connection == null)
			return false;
		oLinea = LineaSerie.obtener(device.getDeviceName());
		inputStream = new SerialInputStream(oLinea);
		outputStream = new SerialOutputStream(oLinea);
		return true;
	}

	public void syncClose() {
		if (inputStream != null)
			inputStream.close();
		if (outputStream != null)
			outputStream.close();
		connection.close();
		oLinea = null;
	}

	public SerialInputStream getInputStream() {
		return inputStream;
	}

	public SerialOutputStream getOutputStream() {
		return outputStream;
	}

	public void setBaudRate(int baudRate) {
		oLinea.nBaudios = baudRate;
	}

	public void setDataBits(int dataBits) {
		oLinea.nBitsDatos = dataBits;
	}

	public void setStopBits(int stopBits) {
		oLinea.nBitsStop = stopBits;
	}

	public void setParity(int parity) {
		oLinea.nParidad = parity;
	}

	/**
	 * The line has no flow control lines, so there is nothing to set.
	 */
	public void setFlowControl(int flowControl) {
	}

	/**
	 * Asynchronous reads. A device opened with syncOpen hands its bytes to its input stream,
	 * so the callback gets none.
	 */
	public boolean read(UsbReadCallback mCallback) {
		return true;
	}

	/**
	 * Changes of the CTS line. The far end of this line never changes it.
	 */
	public void getCTS(UsbCTSCallback ctsCallback) {
	}

	/**
	 * Changes of the DSR line. The far end of this line never changes it.
	 */
	public void getDSR(UsbDSRCallback dsrCallback) {
	}
}
