/*
 * Drives the server and serial-port settings screens from the main screen's menu and checks the
 * values the service holds afterwards, each rendered as one string by servidor and puerto. Each
 * test accepts good values and then tries cancelled or non-numeric ones, which must leave those
 * values unchanged. It then reopens the app to check the values were saved, and the port test also
 * opens the station line to see them applied.
 */
package jaru.ori.gui.sportident.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.felhr.usbserial.LineaSerie;
import com.felhr.usbserial.UsbSerialInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaru.ori.logic.ConfServidor;
import jaru.ori.logic.PuertoSerieBasico;
import jaru.red.logic.GestionTransmisiones;

/**
 * Ajustes del servidor y del puerto serie desde el menú de la pantalla principal.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

	private Telefono oTelefono = new Telefono();

	@After
	public void apagar() {
		oTelefono.apagar();
	}

	/** Vuelve a abrir la app, como tras cerrarla. */
	private void reabrir() {
		// The old Telefono is shut down before a fresh one starts, so the next checks see what a
		// fresh start restores.
		oTelefono.apagar();
		oTelefono = new Telefono();
		oTelefono.arrancar(true);
	}

	/**
	 * aValores must hold at least one value per id in aCampos, and CAMPOS_SERVIDOR and
	 * CAMPOS_PUERTO fix the order the values are given in.
	 */
	private static void escribir(Activity oPantalla, int[] aCampos, String... aValores) {
		for (int i = 0; i < aCampos.length; i++)
			((EditText) oPantalla.findViewById(aCampos[i])).setText(aValores[i]);
	}

	private static final int[] CAMPOS_SERVIDOR = { R.id.txtServidor, R.id.txtPuerto, R.id.txtServlet, R.id.txtRetardo };
	private static final int[] CAMPOS_PUERTO = { R.id.txtPuertoCOM, R.id.txtBaudios, R.id.txtBitsPalabra,
			R.id.txtBitsStop, R.id.txtParidad };

	private static String servidor() {
		ConfServidor o = LecturaEstacionSIService.getoConfServidor();
		return o.getcServidor() + ":" + o.getnPuerto() + "/" + o.getcServlet() + ";" + o.getnRetardo() + ";" + o.isbTxDatos();
	}

	private static String puerto() {
		PuertoSerieBasico o = LecturaEstacionSIService.getoConfPuerto();
		return o.getCPuerto() + ";" + o.getCBaudios() + ";" + o.getCBitsPalabra() + ";" + o.getCBitsStop() + ";" + o.getCParidad();
	}

	@Test
	public void ajustesDelServidorAceptadosCanceladosYGuardados() {
		oTelefono.arrancar(true);
		assertEquals("www.servidor.example:80/servlet/SiPunchTxController;10;false", servidor());

		// The lambda edits the opened settings screen before the given button is pressed; here it
		// also checks that the port field starts at the default 80.
		oTelefono.ajustar(R.id.configuracion, ACambiaParametros.class, R.id.aceptar, a -> {
			assertEquals("80", ((EditText) a.findViewById(R.id.txtPuerto)).getText().toString());
			escribir(a, CAMPOS_SERVIDOR, "localhost", "8080", "eventos", "3");
			((CheckBox) a.findViewById(R.id.chkTxDatos)).setChecked(true);
		});
		assertEquals("localhost:8080/eventos;3;true", servidor());
		// Accepting also updates the static target held by GestionTransmisiones, not only the
		// service's configuration.
		assertEquals("localhost:8080", GestionTransmisiones.getcServidor() + ":" + GestionTransmisiones.getnPuerto());

		oTelefono.ajustar(R.id.configuracion, ACambiaParametros.class, R.id.cancelar,
				a -> escribir(a, CAMPOS_SERVIDOR, "otro", "9", "otro", "9"));
		// A non-numeric port here, and a non-numeric delay below, make the accepted edit be
		// dropped whole, so the check after still shows localhost:8080/eventos with delay 3.
		oTelefono.ajustar(R.id.configuracion, ACambiaParametros.class, R.id.aceptar,
				a -> escribir(a, CAMPOS_SERVIDOR, "localhost", "ochenta", "otro", "9"));
		oTelefono.ajustar(R.id.configuracion, ACambiaParametros.class, R.id.aceptar,
				a -> escribir(a, CAMPOS_SERVIDOR, "localhost", "8080", "eventos", "pronto"));
		assertEquals("localhost:8080/eventos;3;true", servidor());

		reabrir();
		assertEquals("localhost:8080/eventos;3;true", servidor());
	}

	@Test
	public void ajustesDelPuertoGuardadosYUsadosAlAbrirlo() {
		oTelefono.arrancar(true);
		assertEquals("SIPUNCH1;38400;8;1;none", puerto());
		oTelefono.ajustar(R.id.puerto, APuertoSerieBasico.class, R.id.aceptar,
				a -> escribir(a, CAMPOS_PUERTO, "SIPUNCH2", "4800", "7", "2", "even"));
		oTelefono.ajustar(R.id.puerto, APuertoSerieBasico.class, R.id.cancelar,
				a -> escribir(a, CAMPOS_PUERTO, "X", "1", "1", "1", "odd"));
		assertEquals("SIPUNCH2;4800;7;2;even", puerto());

		reabrir();
		assertEquals("SIPUNCH2;4800;7;2;even", puerto());
		// Opening the line after reopening shows the saved strings turned into line settings: "7"
		// data bits, "2" as STOP_BITS_2 and "even" as PARITY_EVEN.
		LineaSerie oLinea = oTelefono.conectarEstacion();
		assertEquals(4800, oLinea.getnBaudios());
		assertEquals(7, oLinea.getnBitsDatos());
		assertEquals(UsbSerialInterface.STOP_BITS_2, oLinea.getnBitsStop());
		assertEquals(UsbSerialInterface.PARITY_EVEN, oLinea.getnParidad());
	}
}
