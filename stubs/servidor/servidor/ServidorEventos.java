/*
 * Stand-in for the event's server, which can't be had here: a small working replacement that
 * answers the requests the app sends (Test, ComprobarUsuarioMinimo, ProcesarLecturas,
 * ProcesarLecturasMinimo, ProcesarEstadoBateria), checking users against a users file and
 * appending readings and battery levels to files. Written from the app's calls alone.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jaru.ori.logic.sportident.SentenciaSI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * Servidor de eventos: recibe por POST un Vector serializado con la operación y sus
 * parámetros y responde con otro Vector serializado.
 */
public class ServidorEventos {

	private final HttpServer oServidor;
	/** Usuarios: usuario;clave;id;nombre;hora de inicio;tipo;estación;origen. */
	private final File fUsuarios;
	/** Carpeta donde se añaden las lecturas y los niveles de batería. */
	private final File dDatos;

	/**
	 * Arranca el servidor en el puerto dado de esta máquina.
	 *
	 * @param nPuerto Puerto; 0 toma uno libre
	 * @param fUsuarios Fichero de usuarios
	 * @param dDatos Carpeta de los ficheros de datos
	 * @throws IOException Si no puede escuchar en el puerto
	 */
	public ServidorEventos(int nPuerto, File fUsuarios, File dDatos) throws IOException {
		this.fUsuarios = fUsuarios;
		this.dDatos = dDatos;
		dDatos.mkdirs();
		oServidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPuerto), 0);
		oServidor.createContext("/", this::atender);
		oServidor.start();
	}

	public int getnPuerto() {
		return oServidor.getAddress().getPort();
	}

	public void parar() {
		oServidor.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void atender(HttpExchange oIntercambio) throws IOException {
		Vector<Object> vRespuesta;
		try {
			ObjectInputStream ois = new ObjectInputStream(oIntercambio.getRequestBody());
			vRespuesta = procesar((Vector<Object>) ois.readObject());
		} catch (Exception ex) {
			vRespuesta = respuesta("" + ex, "0");
		}
		oIntercambio.sendResponseHeaders(200, 0);
		OutputStream os = oIntercambio.getResponseBody();
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(vRespuesta);
		oos.close();
		oIntercambio.close();
	}

	private synchronized Vector<Object> procesar(Vector<Object> vPeticion) throws IOException {
		String cOperacion = (String) vPeticion.elementAt(0);

		if (cOperacion.equals("Test"))
			return respuesta("OK");

		if (cOperacion.equals("ComprobarUsuarioMinimo")) {
			for (String cLinea : Files.readAllLines(fUsuarios.toPath(), StandardCharsets.UTF_8)) {
				String[] aCampos = cLinea.split(";");
				if (!cLinea.startsWith("#") && aCampos.length == 8 && aCampos[0].equals(vPeticion.elementAt(1))
						&& aCampos[1].equals(vPeticion.elementAt(2)))
					return respuesta(aCampos[2], aCampos[3], aCampos[4], aCampos[5], aCampos[6], aCampos[7]);
			}
			return respuesta("-1");
		}

		if (cOperacion.equals("ProcesarLecturas") || cOperacion.equals("ProcesarLecturasMinimo")) {
			int nIdEvento = Integer.parseInt((String) vPeticion.elementAt(1));
			List<SentenciaSI> vLecturas = (List<SentenciaSI>) vPeticion.elementAt(2);
			StringBuilder sbLineas = new StringBuilder();
			for (SentenciaSI oLectura : vLecturas)
				sbLineas.append(oLectura.getcSiCard()).append(';').append(oLectura.getcEstacion()).append(';')
						.append(oLectura.getcFechaPaso()).append(';').append(oLectura.getcHoraPaso()).append(';')
						.append(oLectura.getnTipoId()).append(';').append(oLectura.getnBateria()).append(';')
						.append(oLectura.getcFechaHoraLectura()).append('\n');
			anadir("lecturas_" + nIdEvento + ".txt", sbLineas.toString());
			return respuesta("OK", "" + vLecturas.size());
		}

		if (cOperacion.equals("ProcesarEstadoBateria")) {
			int nIdEvento = Integer.parseInt((String) vPeticion.elementAt(1));
			anadir("bateria_" + nIdEvento + ".txt",
					vPeticion.elementAt(2) + ";" + vPeticion.elementAt(3) + ";" + vPeticion.elementAt(4) + "\n");
			return respuesta("OK");
		}

		return respuesta("Operación desconocida: " + cOperacion, "0");
	}

	private void anadir(String cFichero, String cTexto) throws IOException {
		Writer oEscritor = new OutputStreamWriter(new FileOutputStream(new File(dDatos, cFichero), true),
				StandardCharsets.UTF_8);
		oEscritor.write(cTexto);
		oEscritor.close();
	}

	private static Vector<Object> respuesta(Object... aElementos) {
		Vector<Object> vRespuesta = new Vector<Object>();
		for (Object o : aElementos)
			vRespuesta.addElement(o);
		return vRespuesta;
	}

	/**
	 * Argumentos: puerto [fichero de usuarios [carpeta de datos]].
	 */
	public static void main(String[] args) throws IOException {
		int nPuerto = Integer.parseInt(args[0]);
		File fUsuarios = new File(args.length > 1 ? args[1] : "stubs/servidor/usuarios.txt");
		File dDatos = new File(args.length > 2 ? args[2] : "target/servidor");
		ServidorEventos oServidor = new ServidorEventos(nPuerto, fUsuarios, dDatos);
		System.out.println("Servidor de eventos en el puerto " + oServidor.getnPuerto() + "; datos en "
				+ dDatos.getAbsolutePath());
	}
}
