/*
 * Part of the stand-in for the USB serial library (com.felhr.usbserial): the far end of a
 * device's serial line, where a run plays the station. Not a member of the library.
 */
package com.felhr.usbserial;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Línea serie de un dispositivo USB, vista desde la estación: lo que la estación envía, las
 * respuestas que da a los comandos de la app, lo que la app ha escrito y los parámetros de
 * línea que la app ha puesto.
 */
public class LineaSerie {

	private static final Map<String, LineaSerie> mLineas = new HashMap<String, LineaSerie>();

	private final LinkedBlockingQueue<Integer> qEntrada = new LinkedBlockingQueue<Integer>();
	private final LinkedList<byte[]> lRespuestas = new LinkedList<byte[]>();
	private final ByteArrayOutputStream oEscrito = new ByteArrayOutputStream();

	volatile int nBaudios;
	volatile int nBitsDatos;
	volatile int nBitsStop;
	volatile int nParidad;

	/**
	 * Conecta una línea nueva al dispositivo de ese nombre.
	 *
	 * @param cDispositivo Nombre del dispositivo USB
	 * @return La línea, vacía
	 */
	public static synchronized LineaSerie conectar(String cDispositivo) {
		LineaSerie oLinea = new LineaSerie();
		mLineas.put(cDispositivo, oLinea);
		return oLinea;
	}

	/**
	 * @param cDispositivo Nombre del dispositivo USB
	 * @return Su línea; una nueva si no tenía
	 */
	public static synchronized LineaSerie obtener(String cDispositivo) {
		LineaSerie oLinea = mLineas.get(cDispositivo);
		return oLinea != null ? oLinea : conectar(cDispositivo);
	}

	/**
	 * La estación envía estos bytes a la app.
	 */
	public void enviar(byte[] aBytes) {
		for (byte b : aBytes)
			qEntrada.add(b & 0xFF);
	}

	/**
	 * La estación enviará esta respuesta cuando la app termine su siguiente comando. Las
	 * respuestas se dan en el orden en que se ponen, una por comando.
	 */
	public synchronized void responderAlSiguienteComando(byte[] aRespuesta) {
		lRespuestas.addLast(aRespuesta);
	}

	/**
	 * @return Lo que la app ha escrito desde la última llamada
	 */
	public synchronized byte[] leerEscrito() {
		byte[] aEscrito = oEscrito.toByteArray();
		oEscrito.reset();
		return aEscrito;
	}

	public int getnBaudios() {
		return nBaudios;
	}

	public int getnBitsDatos() {
		return nBitsDatos;
	}

	public int getnBitsStop() {
		return nBitsStop;
	}

	public int getnParidad() {
		return nParidad;
	}

	int leer(int nTimeout) {
		try {
			Integer nByte = qEntrada.poll(nTimeout, TimeUnit.MILLISECONDS);
			return nByte != null ? nByte : -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	void descartarEntrada() {
		qEntrada.clear();
	}

	synchronized void escribir(int nByte) {
		oEscrito.write(nByte);
	}

	synchronized void finComando() {
		if (!lRespuestas.isEmpty())
			enviar(lRespuestas.removeFirst());
	}
}
