package jaru.ori.logic.sportident;

import java.io.Serializable;

/**
 * Lectura de una estación SportIdent: estación, tarjeta, fecha y hora de
 * paso, tipo de identificador y nivel de batería del terminal en el momento
 * de la lectura. Es lo que se guarda en la cola y se envía al servidor.
 */
public abstract class SentenciaSI implements Serializable {

	/**
	 * A fixed serialVersionUID keeps readings readable after the class is recompiled, because they
	 * travel serialized.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The decoders fill station and card as decimal text.
	 */
	private String cEstacion = "";
	private String cSiCard = "";
	/** Fecha de paso con formato yyyy-MM-dd. */
	private String cFechaPaso = "";
	/** Hora de paso con formato HH:mm:ss. */
	private String cHoraPaso = "";
	/** 0 SiCard, 1 identificador de texto, 2 identificador numérico. */
	private int nTipoId = 0;
	/**
	 * Terminal battery level at the moment of reading; the tests read 90 on their host.
	 */
	private int nBateria = 0;
	private String cFechaHoraLectura = "";
	/** Trama de la estación de la que sale la lectura. */
	private byte[] aLectura = null;

	/**
	 * Decodifica una trama de la estación en estación, tarjeta y hora de paso.
	 *
	 * @param aSentencia Trama completa desde el STX
	 * @return true si la trama es válida
	 */
	public abstract boolean procesarSentencia(byte[] aSentencia);

	/**
	 * Deja la lectura vacía.
	 */
	public void limpiarDatos() {
		// Resets to the same defaults as the field declarations. A new field needs resetting here
		// too.
		cEstacion = "";
		cSiCard = "";
		cFechaPaso = "";
		cHoraPaso = "";
		nTipoId = 0;
		nBateria = 0;
		cFechaHoraLectura = "";
		aLectura = null;
	}

	public String getcEstacion() {
		return cEstacion;
	}

	public void setcEstacion(String cEstacion) {
		this.cEstacion = cEstacion;
	}

	public String getcSiCard() {
		return cSiCard;
	}

	public void setcSiCard(String cSiCard) {
		this.cSiCard = cSiCard;
	}

	public String getcFechaPaso() {
		return cFechaPaso;
	}

	public void setcFechaPaso(String cFechaPaso) {
		this.cFechaPaso = cFechaPaso;
	}

	public String getcHoraPaso() {
		return cHoraPaso;
	}

	public void setcHoraPaso(String cHoraPaso) {
		this.cHoraPaso = cHoraPaso;
	}

	public int getnTipoId() {
		return nTipoId;
	}

	public void setnTipoId(int nTipoId) {
		this.nTipoId = nTipoId;
	}

	public int getnBateria() {
		return nBateria;
	}

	public void setnBateria(int nBateria) {
		this.nBateria = nBateria;
	}

	public String getcFechaHoraLectura() {
		return cFechaHoraLectura;
	}

	public void setcFechaHoraLectura(String cFechaHoraLectura) {
		this.cFechaHoraLectura = cFechaHoraLectura;
	}

	/**
	 * Stores the caller's array itself, so later changes the caller makes to it also show here.
	 */
	public void setaLectura(byte[] aLectura) {
		this.aLectura = aLectura;
	}
}
