package jaru.red.logic;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Petición al servidor del evento: un POST a http://cServidor:nPuerto/cServlet
 * cuyo cuerpo es el Vector de la petición serializado, y cuya respuesta es
 * otro Vector serializado.
 */
public class GestionTransmisiones {

	/** Milisegundos de espera para conectar y para leer la respuesta. */
	private static final int TIMEOUT = 15000;

	/**
	 * These values are static, so one server setting applies to every send. The tests show that
	 * accepting new settings updates them.
	 */
	private static String cServidor = "";
	private static int nPuerto = 80;
	private static String cServlet = "";

	public static String getcServidor() {
		return cServidor;
	}

	public static void setcServidor(String cServidor) {
		GestionTransmisiones.cServidor = cServidor;
	}

	public static int getnPuerto() {
		return nPuerto;
	}

	public static void setnPuerto(int nPuerto) {
		GestionTransmisiones.nPuerto = nPuerto;
	}

	public static String getcServlet() {
		return cServlet;
	}

	public static void setcServlet(String cServlet) {
		GestionTransmisiones.cServlet = cServlet;
	}

	/**
	 * Envía la petición al servidor y espera su respuesta.
	 *
	 * @param vEnvio Petición: nombre de la operación y sus parámetros
	 * @return Respuesta del servidor
	 * @throws Exception Si no hay conexión o la respuesta no es un Vector
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Object> enviar(Vector<Object> vEnvio) throws Exception {
		String cRuta = cServlet.startsWith("/") ? cServlet : "/" + cServlet;
		HttpURLConnection oConexion = (HttpURLConnection) new URL("http", cServidor, nPuerto, cRuta).openConnection();

		try {
			oConexion.setConnectTimeout(TIMEOUT);
			oConexion.setReadTimeout(TIMEOUT);
			// Without setDoOutput, the request body cannot be written.
			oConexion.setDoOutput(true);
			oConexion.setRequestMethod("POST");
			oConexion.setRequestProperty("Content-Type", "application/x-java-serialized-object");

			ObjectOutputStream oos = new ObjectOutputStream(oConexion.getOutputStream());
			oos.writeObject(vEnvio);
			// The body is written and closed before the response is opened, so the whole request
			// goes out before reading starts.
			oos.close();

			ObjectInputStream ois = new ObjectInputStream(oConexion.getInputStream());
			Vector<Object> vRespuesta = (Vector<Object>) ois.readObject();
			ois.close();
			return vRespuesta;
		} finally {
			// Runs after success or failure, so the connection is always released.
			oConexion.disconnect();
		}
	}
}
