package jaru.red.logic;

import java.util.Vector;

/**
 * Envía al servidor, en un hilo propio, la petición dada con setvEnvio. Se
 * atiende una petición cada vez; el mismo objeto vale para las siguientes
 * llamando otra vez a start. Cuando llega la respuesta, o falla el envío,
 * isbResulPreparado pasa a true. Una petición fallida deja como respuesta
 * el motivo del fallo y "0".
 */
public class HiloTransmisiones implements Runnable {

	private Vector<Object> vEnvio = null;
	private Vector<Object> vRespuesta = null;
	/**
	 * volatile lets a polling thread see the value written by the worker thread.
	 */
	private volatile boolean bResulPreparado = false;
	private Thread oHilo = null;

	public void setvEnvio(Vector<Object> vEnvio) {
		this.vEnvio = vEnvio;
	}

	public Vector<Object> getvRespuesta() {
		return vRespuesta;
	}

	public boolean isbResulPreparado() {
		return bResulPreparado;
	}

	/**
	 * start never resets this flag. The caller sets it to false before a new request if it polls
	 * for the next answer.
	 */
	public void setbResulPreparado(boolean bResulPreparado) {
		this.bResulPreparado = bResulPreparado;
	}

	/**
	 * Lanza el envío de la petición si no hay otra en curso.
	 */
	public synchronized void start() {
		// A start made while a send is running is ignored, not queued.
		if (oHilo != null && oHilo.isAlive())
			return;
		oHilo = new Thread(this);
		oHilo.start();
	}

	/**
	 * Termina el hilo del envío.
	 */
	public synchronized void stop() {
		// This only interrupts. run never checks for interruption, so a send already under way
		// still finishes and sets the flag.
		if (oHilo != null)
			oHilo.interrupt();
		oHilo = null;
	}

	public void run() {
		Vector<Object> vResultado;
		try {
			vResultado = GestionTransmisiones.enviar(vEnvio);
		} catch (Exception ex) {
			// A failure is reported as a normal response: the exception text, then "0".
			vResultado = new Vector<Object>();
			vResultado.addElement("" + ex);
			vResultado.addElement("0");
		}
		// The response is stored before the flag, so once the flag is true the response is already
		// set.
		vRespuesta = vResultado;
		bResulPreparado = true;
	}
}
