/*
 * Exercises the main screen through Telefono: start-up with and without NFC, readings typed then
 * added or cleared, and refusal without an event or with empty or zero fields. It also covers
 * cycling the identifier type by event type, and QR and NFC tag contents. Settings are stored with
 * Telefono.guardarAjustes before start so the app restores them, and checks read the screen's
 * views or the service's reading queue. TonoAnotado stands in for ToneGenerator in the QR test to
 * record created generators and whether they were released.
 */
package jaru.ori.gui.sportident.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.media.ToneGenerator;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import jaru.ori.logic.sportident.SentenciaSI;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pantalla principal: arranque, lecturas tecleadas, tipo de identificador, QR y NFC.
 */
@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {

	private final Telefono oTelefono = new Telefono();
	private LecturaEstacionSI oPantalla;

	@After
	public void apagar() {
		oTelefono.apagar();
	}

	private String texto(int nId) {
		return ((TextView) oPantalla.findViewById(nId)).getText().toString();
	}

	private void escribir(int nId, String cTexto) {
		((EditText) oPantalla.findViewById(nId)).setText(cTexto);
	}

	/**
	 * A wait whose condition already holds lets what the click posted be handled before the checks
	 * read the screen.
	 */
	private void pulsar(int nId) {
		oPantalla.findViewById(nId).performClick();
		Telefono.esperar(() -> true, 0);
	}

	/** Arranca con un evento de ese tipo ya guardado y envío automático. */
	private void arrancarConEvento(int nTipoEvento) {
		// Saved before arrancar so start-up restores event 7 of the given type, station 31 and
		// automatic sending.
		Telefono.guardarAjustes(p -> p.putInt("nIdEvento", 7).putInt("nTipoEvento", nTipoEvento)
				.putString("cEstacion", "31").putBoolean("bTxDatos", true));
		oPantalla = oTelefono.arrancar(true);
	}

	private SentenciaSI ultimaLectura() {
		return LecturaEstacionSIService.getvSentencias().lastElement();
	}

	@Test
	public void arranqueMuestraPantallaRestauraAjustesYEnlazaServicio() {
		Telefono.guardarAjustes(p -> p.putString("cEstacion", "44").putString("cServidor", "localhost"));
		oPantalla = oTelefono.arrancar(true);

		assertEquals("44", texto(R.id.txtEstacion));
		assertEquals("SiCard", texto(R.id.lblSiCard));
		assertEquals("", texto(R.id.txtSiCard));
		assertEquals("Añadir", texto(R.id.botAnadir));
		assertEquals("Limpiar", texto(R.id.botLimpiar));
		assertEquals("Leer QR", texto(R.id.botLeerQR));
		assertEquals("localhost", LecturaEstacionSIService.getoConfServidor().getcServidor());
		assertTrue(LecturaEstacionSIService.SERVICE_CONNECTED);
		// Exactly one service binding is held by the application, and NFC is enabled for this
		// screen.
		assertEquals(1, shadowOf(oTelefono.oApp).getBoundServiceConnections().size());
		assertEquals(oPantalla, shadowOf(NfcAdapter.getDefaultAdapter(oPantalla)).getEnabledActivity());
	}

	@Test
	public void sinNfcAvisaYCierra() {
		// Passing false starts without NFC, so the screen warns and finishes.
		oPantalla = oTelefono.arrancar(false);
		assertEquals("This device doesn't support NFC.", ShadowToast.getTextOfLatestToast());
		assertTrue(oPantalla.isFinishing());
	}

	@Test
	public void lecturaTecleadaSeEncolaConFechaHoraYBateria() {
		arrancarConEvento(0);
		escribir(R.id.txtSiCard, "123456");
		escribir(R.id.txtHora, "10:11:12");
		pulsar(R.id.botAnadir);

		SentenciaSI oLectura = ultimaLectura();
		// The station comes from the saved 31, the identifier type is 0 and the battery is 90, and
		// the date is today's in yyyy-MM-dd.
		assertEquals("31;123456;10:11:12;0;90", oLectura.getcEstacion() + ";" + oLectura.getcSiCard() + ";"
				+ oLectura.getcHoraPaso() + ";" + oLectura.getnTipoId() + ";" + oLectura.getnBateria());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), oLectura.getcFechaPaso());
		assertEquals("", texto(R.id.txtSiCard));
		assertEquals("", texto(R.id.txtHora));

		// With no hour typed, the current time is used; taking cAntes first means the stored
		// HH:mm:ss string compares greater or equal.
		String cAntes = new SimpleDateFormat("HH:mm:ss").format(new Date());
		escribir(R.id.txtSiCard, "654321");
		pulsar(R.id.botAnadir);
		assertTrue(ultimaLectura().getcHoraPaso().compareTo(cAntes) >= 0);
		assertEquals(2, LecturaEstacionSIService.getvSentencias().size());

		escribir(R.id.txtEstacion, "9");
		escribir(R.id.txtSiCard, "1");
		escribir(R.id.txtHora, "1");
		// Limpiar puts the configured station 31 back over the typed 9 and empties the card and
		// hour.
		pulsar(R.id.botLimpiar);
		assertEquals("31", texto(R.id.txtEstacion));
		assertEquals("", texto(R.id.txtSiCard) + texto(R.id.txtHora));
	}

	@Test
	public void lecturaTecleadaRechazadaSinEventoOConCamposVacios() {
		oPantalla = oTelefono.arrancar(true);
		escribir(R.id.txtEstacion, "31");
		escribir(R.id.txtSiCard, "123456");
		pulsar(R.id.botAnadir);
		// Without an event, the reading is refused with SIC_MI00001.
		assertEquals(oPantalla.getString(R.string.SIC_MI00001), ShadowToast.getTextOfLatestToast());

		LecturaEstacionSI.getoConfServidor().setnIdEvento(7);
		// Each case gives station, card and hour. Zero station, zero card, midnight hour, empty
		// station and empty card each give SIC_MI00002, and the toast is reset per case so an
		// earlier one can't satisfy the check.
		String[][] aCasos = { { "000", "123456", "" }, { "31", "0000000", "" }, { "31", "123456", "00:00:00" },
				{ "", "123456", "" }, { "31", "", "" } };
		for (String[] aCaso : aCasos) {
			ShadowToast.reset();
			escribir(R.id.txtEstacion, aCaso[0]);
			escribir(R.id.txtSiCard, aCaso[1]);
			escribir(R.id.txtHora, aCaso[2]);
			pulsar(R.id.botAnadir);
			assertEquals(oPantalla.getString(R.string.SIC_MI00002), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(LecturaEstacionSIService.getvSentencias().isEmpty());
	}

	@Test
	public void cambiarRecorreTiposDeIdentificadorSegunEvento() {
		arrancarConEvento(2);
		// With event type 2, cambiar alternates between SiCard and a text identifier.
		shadowOf(oPantalla).clickMenuItem(R.id.cambiar);
		assertEquals("Identificador", texto(R.id.lblSiCard));
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) oPantalla.findViewById(R.id.txtSiCard)).getInputType());
		shadowOf(oPantalla).clickMenuItem(R.id.cambiar);
		assertEquals("SiCard", texto(R.id.lblSiCard));

		LecturaEstacionSI.getoConfServidor().setnTipoEvento(3);
		// Pause and resume let the screen take the new event type 3, under which two clicks reach
		// the numeric identifier and a third returns to SiCard.
		oTelefono.oPrincipal.pause().resume();
		shadowOf(oPantalla).clickMenuItem(R.id.cambiar);
		shadowOf(oPantalla).clickMenuItem(R.id.cambiar);
		assertEquals("Identificador numérico", texto(R.id.lblSiCard));
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) oPantalla.findViewById(R.id.txtSiCard)).getInputType());
		shadowOf(oPantalla).clickMenuItem(R.id.cambiar);
		assertEquals("SiCard", texto(R.id.lblSiCard));
	}

	/** Pulsa Leer QR y devuelve lo que el escáner lee. */
	private void leerQR(String cTexto) {
		ShadowActivity oSombra = shadowOf(oPantalla);
		// Reuses a scanner request already pending, such as one reopened after an earlier read,
		// and only otherwise presses Leer QR; either way the request code must be 5.
		ShadowActivity.IntentForResult oPeticion = oSombra.getNextStartedActivityForResult();
		if (oPeticion == null) {
			pulsar(R.id.botLeerQR);
			oPeticion = oSombra.getNextStartedActivityForResult();
		}
		assertEquals(5, oPeticion.requestCode);
		oSombra.receiveResult(oPeticion.intent, Activity.RESULT_OK,
				new Intent().putExtra("Barcode", new Barcode(cTexto)));
		Telefono.esperar(() -> true, 0);
	}

	@Test
	@Config(shadows = TonoAnotado.class)
	public void qrFijaEstacionOEncolaIdentificadorYReabreEscaner() {
		arrancarConEvento(0);
		// A CONTROL: code sets the station on screen and in the server configuration without
		// queuing a reading; the test expects S to give 1.
		leerQR("CONTROL:S");
		assertEquals("1", texto(R.id.txtEstacion));
		assertEquals("1", LecturaEstacionSI.getoConfServidor().getcEstacion());
		leerQR("CONTROL:31");
		assertEquals("31", texto(R.id.txtEstacion));
		assertTrue(LecturaEstacionSIService.getvSentencias().isEmpty());

		leerQR("x;123456");
		assertEquals("31;123456;0", ultimaLectura().getcEstacion() + ";" + ultimaLectura().getcSiCard() + ";"
				+ ultimaLectura().getnTipoId());
		assertEquals("123456", texto(R.id.txtSiCard));
		// After a card read, the scanner is not restarted at once but after one second of
		// main-looper time.
		assertNull(shadowOf(oPantalla).getNextStartedActivityForResult());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(5, shadowOf(oPantalla).peekNextStartedActivityForResult().requestCode);

		// Cleared so the later count sees only the generator made for this read.
		TonoAnotado.aCreados.clear();
		leerQR("ABC");
		// A text that is not a card number is queued as identifier type 1, switches the label to
		// Identificador and sounds TONE_PROP_BEEP2.
		assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_PROP_BEEP2));
		assertEquals("ABC;1", ultimaLectura().getcSiCard() + ";" + ultimaLectura().getnTipoId());
		assertEquals("Identificador", texto(R.id.lblSiCard));
		assertEquals(2, LecturaEstacionSIService.getvSentencias().size());
		// El generador del pitido se libera tras sonar
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, TonoAnotado.aCreados.size());
		assertTrue(TonoAnotado.aCreados.get(0).bLiberado);
	}

	/** Generador de tonos que anota los creados y si se liberaron. */
	@Implements(ToneGenerator.class)
	public static class TonoAnotado extends ShadowToneGenerator {
		/**
		 * Static, so every shadow instance adds to one list, which the test clears before
		 * counting.
		 */
		static final List<TonoAnotado> aCreados = new CopyOnWriteArrayList<>();
		boolean bLiberado;

		/**
		 * Replaces the real constructor, so each generator made while the shadow is active is
		 * recorded.
		 */
		@Implementation
		protected void __constructor__(int nFlujo, int nVolumen) {
			aCreados.add(this);
		}

		@Implementation
		protected void release() {
			bLiberado = true;
		}
	}

	@Test
	public void etiquetaNfcHaceLoMismoQueUnQr() {
		arrancarConEvento(0);
		// CONTROL:F is expected to set station 2, and the card tag after it is queued with that
		// station.
		entregarEtiqueta("CONTROL:F");
		assertTrue(Telefono.esperar(() -> texto(R.id.txtEstacion).equals("2"), 3000));
		entregarEtiqueta("x;654321");
		assertTrue(Telefono.esperar(() -> !LecturaEstacionSIService.getvSentencias().isEmpty(), 3000));
		assertEquals("2;654321", ultimaLectura().getcEstacion() + ";" + ultimaLectura().getcSiCard());
		// Unlike a QR read, a tag read must not open the scanner, even after two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(oPantalla).getNextStartedActivityForResult());
	}

	private void entregarEtiqueta(String cTexto) {
		Bundle oExtras = new Bundle();
		// Builds a read-only NDEF type 2 tag holding one text record in language "es", delivered
		// to the running screen as an ACTION_NDEF_DISCOVERED text/plain intent.
		oExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("es", cTexto)));
		oExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
		oExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
		oExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		Tag oEtiqueta = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NDEF },
				new Bundle[] { oExtras }, 0L);
		oTelefono.oPrincipal.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
				.putExtra(NfcAdapter.EXTRA_TAG, oEtiqueta));
	}
}
