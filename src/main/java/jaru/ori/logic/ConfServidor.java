package jaru.ori.logic;

import jaru.sid.logic.CalculosSportident;

/**
 * Configuración del servidor al que se envían las lecturas y datos del
 * evento elegido en el inicio de sesión.
 */
public class ConfServidor {

	/** Si se transmiten automáticamente las lecturas al servidor. */
	private boolean bTxDatos = false;
	/**
	 * An empty server, port 80 and an empty servlet are the defaults until the settings are loaded
	 * or accepted.
	 */
	private String cServidor = "";
	private int nPuerto = 80;
	private String cServlet = "";
	/** Segundos entre envíos al servidor. */
	private int nRetardo = 10;
	/** Identificador del evento; -1 si no hay evento elegido. */
	private int nIdEvento = -1;
	private String cEvento = "";
	/** Hora de inicio del evento con formato HH:mm:ss. */
	private String cHIniEvento = "";
	/**
	 * Event type. The main-screen tests show it controls which identifier types the Cambiar menu
	 * cycles through: with 2 it goes SiCard and Identificador; with 3 it adds Identificador
	 * numérico.
	 */
	private int nTipoEvento = 0;
	/**
	 * Station code kept with the event. In the tests a "CONTROL:" QR or NFC tag also writes it,
	 * for example "CONTROL:S" stores "1".
	 */
	private String cEstacion = "";
	private int nOrigEvento = 0;

	public boolean isbTxDatos() {
		return bTxDatos;
	}

	public void setbTxDatos(boolean bTxDatos) {
		this.bTxDatos = bTxDatos;
	}

	public String getcServidor() {
		return cServidor;
	}

	public void setcServidor(String cServidor) {
		this.cServidor = cServidor;
	}

	public int getnPuerto() {
		return nPuerto;
	}

	public void setnPuerto(int nPuerto) {
		this.nPuerto = nPuerto;
	}

	public String getcServlet() {
		return cServlet;
	}

	public void setcServlet(String cServlet) {
		this.cServlet = cServlet;
	}

	public int getnRetardo() {
		return nRetardo;
	}

	public void setnRetardo(int nRetardo) {
		this.nRetardo = nRetardo;
	}

	public int getnIdEvento() {
		return nIdEvento;
	}

	public void setnIdEvento(int nIdEvento) {
		this.nIdEvento = nIdEvento;
	}

	public String getcEvento() {
		return cEvento;
	}

	public void setcEvento(String cEvento) {
		this.cEvento = cEvento;
	}

	public String getcHIniEvento() {
		return cHIniEvento;
	}

	public void setcHIniEvento(String cHIniEvento) {
		this.cHIniEvento = cHIniEvento;
	}

	public int getnTipoEvento() {
		return nTipoEvento;
	}

	public void setnTipoEvento(int nTipoEvento) {
		this.nTipoEvento = nTipoEvento;
	}

	public String getcEstacion() {
		return cEstacion;
	}

	public void setcEstacion(String cEstacion) {
		this.cEstacion = cEstacion;
	}

	public int getnOrigEvento() {
		return nOrigEvento;
	}

	public void setnOrigEvento(int nOrigEvento) {
		this.nOrigEvento = nOrigEvento;
	}

	/**
	 * Hora de inicio del evento en segundos desde las 00:00:00.
	 *
	 * @return Segundos, o -1 si la hora no tiene el formato HH:mm:ss
	 */
	public long formatearHoraInicioEnSegundos() {
		// Delegates to CalculosSportident. For example, "10:00:00" gives 36000. Check for -1
		// before using the result as a time.
		return CalculosSportident.formatearHoraEnSegundos(cHIniEvento);
	}
}
