/*
 * Robolectric tests that drive the app's own screens against an event server started fresh for
 * each test, with its files in a temporary folder. Before each test the server's host, port and
 * servlet path go into the app's preferences, so the app reaches that server once a test starts it
 * through Telefono. Helpers open the connection-test and login screens from the main menu and poll
 * the main looper until the reply shows. The tests then check on-screen text, toasts, the
 * service's static state and the files the server writes, read back with leer.
 */
package jaru.ori.gui.sportident.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorEventos;

import java.io.File;
import java.nio.file.Files;

/**
 * Prueba de conexión, inicio de sesión, envío de lecturas y de batería contra el servidor de
 * eventos sustituto, alcanzado con los propios ajustes de la app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

	/**
	 * JUnit gives each test a new empty folder and deletes it afterwards, so server files from one
	 * test never reach the next.
	 */
	@Rule
	public TemporaryFolder oCarpeta = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Telefono and its
	 * activity and service controllers.
	 */
	private final Telefono oTelefono = new Telefono();
	private ServidorEventos oServidor;
	private File dDatos;

	@Before
	public void arrancarServidor() throws Exception {
		dDatos = oCarpeta.newFolder();
		// Port 0 is passed here, and the port actually used is read back with getnPuerto for the
		// preferences below. The users file path is relative to the working directory.
		oServidor = new ServidorEventos(0, new File("stubs/servidor/usuarios.txt"), dDatos);
		// The preferences are written before the test calls arrancar, so the app starts already
		// pointed at this server.
		Telefono.guardarAjustes(p -> p.putString("cServidor", "localhost").putInt("nPuerto", oServidor.getnPuerto())
				.putString("cServlet", "servlet/SiPunchTxController").putInt("nRetardo", 1));
	}

	@After
	public void apagar() {
		// apagar reads oPrincipal, so it depends on the test having called arrancar, which every
		// test here does.
		oTelefono.apagar();
		oServidor.parar();
	}

	private String leer(String cFichero) {
		try {
			File f = new File(dDatos, cFichero);
			// A missing file reads as "" rather than throwing, so waits that poll leer keep
			// looping until the server writes the file. Any other error fails the test.
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Pulsa Probar en la pantalla de prueba de conexión y devuelve lo que muestra. */
	private String probarConexion() {
		// The menu click only records the start intent. The test then builds ATestConn itself from
		// that recorded intent.
		shadowOf(oTelefono.oPrincipal.get()).clickMenuItem(R.id.testcon);
		ActivityController<ATestConn> oPrueba = Robolectric
				.buildActivity(ATestConn.class, shadowOf(oTelefono.oPrincipal.get()).getNextStartedActivity()).setup();
		TextView lblMensaje = oPrueba.get().findViewById(R.id.lblMensaje);
		oPrueba.get().findViewById(R.id.botProbar).performClick();
		// The reply arrives asynchronously. esperar runs the main looper and polls for up to 10 s
		// until the label shows the "Result. " prefix.
		assertTrue(Telefono.esperar(() -> lblMensaje.getText().toString().startsWith("Result. "), 10000));
		// Each call tears down its screen and builds a new one next time. The text is read from
		// the label view, which is still held after destroy.
		oPrueba.pause().stop().destroy();
		return lblMensaje.getText().toString();
	}

	@Test
	public void pruebaDeConexionMuestraLaRespuestaOElFallo() {
		oTelefono.arrancar(true);
		assertEquals("Result. OK", probarConexion());
		// With the server stopped, a second probe on a new screen must show the connection failure
		// instead of "Result. OK".
		oServidor.parar();
		assertTrue(probarConexion().contains("ConnectException"));
	}

	/** Inicia sesión con ese usuario y clave, y devuelve lo que muestra la pantalla. */
	private String iniciarSesion(String cUsuario, String cClave) {
		// Text the login screen shows straight after the click, while the request is pending. The
		// wait below ends when the label changes away from it.
		String cEnviando = oTelefono.oPrincipal.get().getString(R.string.SIC_ML00021);
		// A one-element array lets the lambda hand the message out, since a captured local must be
		// effectively final.
		String[] aMensaje = new String[1];
		oTelefono.ajustar(R.id.login, ALogin.class, R.id.cerrar, a -> {
			TextView lblMensaje = a.findViewById(R.id.lblMensaje);
			((EditText) a.findViewById(R.id.txtUsuario)).setText(cUsuario);
			((EditText) a.findViewById(R.id.txtClave)).setText(cClave);
			a.findViewById(R.id.botLogin).performClick();
			// The label must show the sending text synchronously, before any reply has been
			// handled.
			assertEquals(cEnviando, lblMensaje.getText().toString());
			assertTrue(Telefono.esperar(() -> !lblMensaje.getText().toString().equals(cEnviando), 10000));
			aMensaje[0] = lblMensaje.getText().toString();
		});
		return aMensaje[0];
	}

	@Test
	public void inicioDeSesionGuardaYMuestraElEvento() {
		LecturaEstacionSI oPrincipal = oTelefono.arrancar(true);
		// A wrong password shows message SIC_MI00000 and leaves the event id at -1.
		assertEquals(oPrincipal.getString(R.string.SIC_MI00000), iniciarSesion("jaru", "mala"));
		assertEquals(-1, LecturaEstacionSI.getoConfServidor().getnIdEvento());

		assertEquals("Evento: 7; Trofeo de prueba; 10:00:00; 3; 0", iniciarSesion("jaru", "clave1"));
		// A successful login also fills the station field on the main screen, here with 31.
		assertEquals("31", ((TextView) oPrincipal.findViewById(R.id.txtEstacion)).getText().toString());
		assertEquals("7; Trofeo de prueba; 10:00:00; 3; 0", ShadowToast.getTextOfLatestToast());
		assertEquals(7, LecturaEstacionSIService.getoConfServidor().getnIdEvento());
		// The event's 10:00:00 start comes back as 10 * 3600 = 36000 seconds. The service's static
		// config shows that the login reached the service.
		assertEquals(36000, LecturaEstacionSIService.getoConfServidor().formatearHoraInicioEnSegundos());
	}

	/** Arranca la app con un evento ya elegido y envío automático. */
	private LecturaEstacionSI arrancarConEvento() {
		// Event 7, station 31 and bTxDatos are saved before arrancar, so readings go out on their
		// own without a login.
		Telefono.guardarAjustes(p -> p.putInt("nIdEvento", 7).putString("cEstacion", "31").putBoolean("bTxDatos", true));
		return oTelefono.arrancar(true);
	}

	private void anadir(LecturaEstacionSI oPrincipal, String cSiCard) {
		((EditText) oPrincipal.findViewById(R.id.txtSiCard)).setText(cSiCard);
		((EditText) oPrincipal.findViewById(R.id.txtHora)).setText("10:11:12");
		oPrincipal.findViewById(R.id.botAnadir).performClick();
	}

	@Test
	public void lecturasEnviadasSalenDeLaColaYFalloLasDeja() {
		LecturaEstacionSI oPrincipal = arrancarConEvento();
		anadir(oPrincipal, "123456");
		// An empty queue of pending sentences in the service means the reading was accepted by the
		// server.
		assertTrue(Telefono.esperar(() -> LecturaEstacionSIService.getvSentencias().isEmpty(), 10000));
		assertEquals("#Rec.: 1", ShadowToast.getTextOfLatestToast());
		String cFecha = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// The record starts with card, station, today's date and the typed time. The 90 equals
		// level 45 over scale 50, which Telefono.arrancar broadcasts: 45 * 100 / 50 = 90.
		assertTrue(leer("lecturas_7.txt").startsWith("123456;31;" + cFecha + ";10:11:12;0;90;" + cFecha + " "));

		oServidor.parar();
		anadir(oPrincipal, "654321");
		// With the server down, the toast reports zero records sent. The sentence stays queued and
		// the server file keeps its single line.
		assertTrue(Telefono.esperar(() -> "#Rec.: 0".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(1, LecturaEstacionSIService.getvSentencias().size());
		assertEquals(1, leer("lecturas_7.txt").split("\n").length);
	}

	@Test
	public void nivelDeBateriaEnviado() {
		arrancarConEvento();
		// The battery file for event 7 gets station 31 and level 90 without any user action.
		assertTrue(Telefono.esperar(() -> leer("bateria_7.txt").startsWith("31;90;"), 10000));
	}
}
