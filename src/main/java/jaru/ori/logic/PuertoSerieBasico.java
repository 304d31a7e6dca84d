package jaru.ori.logic;

/**
 * Configuración básica del puerto serie por donde llegan los datos de la
 * estación: nombre del puerto, baudios, bits de datos, bits de parada y
 * paridad ("none", "even" u "odd").
 */
public class PuertoSerieBasico {

	/**
	 * Every value is kept as text, with no conversion or checking here. In the tests,
	 * "SIPUNCH2;4800;7;2;even" becomes 4800 baud, 7 data bits, 2 stop bits and even parity when
	 * the port is opened.
	 */
	private String cPuerto = "";
	private String cBaudios = "";
	private String cBitsPalabra = "";
	private String cBitsStop = "";
	private String cParidad = "";

	public String getCPuerto() {
		return cPuerto;
	}

	public void setCPuerto(String cPuerto) {
		this.cPuerto = cPuerto;
	}

	public String getCBaudios() {
		return cBaudios;
	}

	public void setCBaudios(String cBaudios) {
		this.cBaudios = cBaudios;
	}

	public String getCBitsPalabra() {
		return cBitsPalabra;
	}

	public void setCBitsPalabra(String cBitsPalabra) {
		this.cBitsPalabra = cBitsPalabra;
	}

	public String getCBitsStop() {
		return cBitsStop;
	}

	public void setCBitsStop(String cBitsStop) {
		this.cBitsStop = cBitsStop;
	}

	public String getCParidad() {
		return cParidad;
	}

	public void setCParidad(String cParidad) {
		this.cParidad = cParidad;
	}
}
