/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.felhr.usbserial;

import java.io.InputStream;

/**
 * Bytes that arrive from the device. read() waits up to the timeout for the next byte.
 */
public class SerialInputStream extends InputStream {

	private final LineaSerie oLinea;
	private volatile int timeout = 0;
	private volatile boolean bCerrado = false;

	SerialInputStream(LineaSerie oLinea) {
		this.oLinea = oLinea;
	}

	/**
	 * @return The next byte (0-255), or -1 when none came within the timeout in ms or the
	 *         stream is closed
	 */
	@Override
	public int read() {
		if (bCerrado)
			return -1;
		// Zero timeout returns -1 at once; the library blocks.
		return oLinea.leer(timeout);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Drops the bytes that have arrived and were not read yet.
	 */
	@Override
	public void reset() {
		oLinea.descartarEntrada();
	}

	@Override
	public void close() {
		bCerrado = true;
	}
}
