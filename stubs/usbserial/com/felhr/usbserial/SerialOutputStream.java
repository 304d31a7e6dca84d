/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves:
 * only the members this app calls, written from its callers.
 */
package com.felhr.usbserial;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes sent to the device. flush() ends the command, which the device may answer.
 */
public class SerialOutputStream extends OutputStream {

	private final LineaSerie oLinea;
	private volatile boolean bCerrado = false;

	SerialOutputStream(LineaSerie oLinea) {
		this.oLinea = oLinea;
	}

	@Override
	public void write(int b) throws IOException {
		if (bCerrado)
			throw new IOException("Stream closed");
		// Ignores setTimeout's value; the library applies it to writes.
		oLinea.escribir(b);
	}

	@Override
	public void flush() throws IOException {
		if (bCerrado)
			throw new IOException("Stream closed");
		oLinea.finComando();
	}

	/**
	 * Writes never wait for the device, so there is no timeout to apply.
	 */
	public void setTimeout(int timeout) {
	}

	@Override
	public void close() {
		bCerrado = true;
	}
}
