/*
 * Feeds frames through the fake USB line that Telefono connects, then checks the main screen's
 * fields and the service's reading queue. The cases are an extended punch, a repeated old-protocol
 * punch, a bad-CRC frame followed by one split in two writes, and SI5 and SI9 card readouts
 * answered through responderAlSiguienteComando. Setup chooses event 7 with automatic sending,
 * which readings need in order to be accepted.
 */
package jaru.ori.gui.sportident.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.felhr.usbserial.LineaSerie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Marcajes y lectura de tarjetas desde una estación conectada por USB.
 */
@RunWith(RobolectricTestRunner.class)
public class EstacionUsbTest {

	private final Telefono oTelefono = new Telefono();
	private LecturaEstacionSI oPantalla;
	private LineaSerie oLinea;

	@Before
	public void conectarEstacion() {
		oPantalla = oTelefono.arrancar(true);
		LecturaEstacionSI.getoConfServidor().setnIdEvento(7);
		LecturaEstacionSI.getoConfServidor().setbTxDatos(true);
		oLinea = oTelefono.conectarEstacion();
		assertEquals(38400, oLinea.getnBaudios());
	}

	@After
	public void apagar() {
		oTelefono.apagar();
	}

	private String texto(int nId) {
		return ((android.widget.TextView) oPantalla.findViewById(nId)).getText().toString();
	}

	@Test
	public void marcajeExtendidoSeMuestraYSeEncolaUnaVez() {
		// These bytes fill positions 1 to 15 of the 19-byte extended frame. Station 0x001F gives
		// 31, time bytes 0x9B1C give 39708 s, and TD 0x10 has bit 0 clear, so the time is
		// 11:01:48.
		byte[] aMarcaje = Telefono.trama(0xD3, 0x0D, 0x00, 0x1F, 0x00, 0x04, 0x61, 0xF2, 0x10, 0x9B, 0x1C, 0xC8, 0x00, 0x04, 0x08);
		oLinea.enviar(aMarcaje);
		// The screen updates later, so the check polls up to 5000 ms for the card number.
		assertTrue(Telefono.esperar(() -> texto(R.id.txtSiCard).equals("425074"), 5000));
		assertEquals("31", texto(R.id.txtEstacion));
		assertEquals("11:01:48", texto(R.id.txtHora));
		assertEquals(1, LecturaEstacionSIService.getvSentencias().size());
		assertEquals(90, LecturaEstacionSIService.getvSentencias().get(0).getnBateria());
	}

	@Test
	public void marcajeAntiguoYRepeticionDescartada() {
		// In this old frame, TD 0x01 has bit 0 set, the station byte is 5, and time bytes 0x001E
		// give 30 s, which with the afternoon bit reads 12:00:30.
		byte[] aAntiguo = Telefono.trama(0x53, 0x01, 0x05, 0x01, 0x0F, 0xB5, 0x00, 0x00, 0x1E, 0x08);
		oLinea.enviar(aAntiguo);
		assertTrue(Telefono.esperar(() -> texto(R.id.txtSiCard).equals("4021"), 5000));
		assertEquals("5", texto(R.id.txtEstacion));
		assertEquals("12:00:30", texto(R.id.txtHora));

		// Resending the same old frame must add nothing; the extended frame after it, with TD 0
		// and time bytes 0x003C, adds the second reading at 00:01:00.
		oLinea.enviar(aAntiguo);
		oLinea.enviar(Telefono.trama(0xD3, 0x0D, 0x00, 0x20, 0x00, 0x00, 0x30, 0x39, 0x00, 0x00, 0x3C, 0x00, 0x00, 0x00, 0x00));
		assertTrue(Telefono.esperar(() -> texto(R.id.txtSiCard).equals("12345"), 5000));
		assertEquals(2, LecturaEstacionSIService.getvSentencias().size());
		assertEquals("4021", LecturaEstacionSIService.getvSentencias().get(0).getcSiCard());
		assertEquals("00:01:00", LecturaEstacionSIService.getvSentencias().get(1).getcHoraPaso());
	}

	@Test
	public void crcErroneoDescartadoYTramaPartidaUnida() throws Exception {
		byte[] aErronea = Telefono.trama(0xD3, 0x0D, 0x00, 0x1F, 0x00, 0x04, 0x61, 0xF2, 0x10, 0x9B, 0x1C, 0xC8, 0x00, 0x04, 0x08);
		// Flipping a bit of the first CRC byte makes SentenciaExt reject the frame, so it never
		// reaches the queue.
		aErronea[16] ^= 0x01;
		oLinea.enviar(aErronea);
		byte[] aBuena = Telefono.trama(0xD3, 0x0D, 0x00, 0x21, 0x00, 0x00, 0x30, 0x39, 0x01, 0x00, 0x3C, 0x00, 0x00, 0x00, 0x00);
		// The good frame is split after its eighth byte with a pause between writes, so the reader
		// must join the parts. Station 0x21 gives 33, and TD 0x01 shifts 60 s to 12:01:00.
		oLinea.enviar(Arrays.copyOfRange(aBuena, 0, 8));
		Thread.sleep(200);
		oLinea.enviar(Arrays.copyOfRange(aBuena, 8, aBuena.length));
		assertTrue(Telefono.esperar(() -> texto(R.id.txtSiCard).equals("12345"), 5000));
		assertEquals("33", texto(R.id.txtEstacion));
		assertEquals("12:01:00", texto(R.id.txtHora));
		assertEquals(1, LecturaEstacionSIService.getvSentencias().size());
	}

	/** Cola de lecturas como estación;tarjeta;hora. */
	private String cola() {
		// Joins readings as station;card;time separated by spaces, giving one string to compare in
		// the card tests.
		StringBuilder sb = new StringBuilder();
		for (jaru.ori.logic.sportident.SentenciaSI o : LecturaEstacionSIService.getvSentencias())
			sb.append(o.getcEstacion()).append(';').append(o.getcSiCard()).append(';').append(o.getcHoraPaso()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void tarjetaSi5LeidaYEncolada() {
		int[] aDatos = new int[128];
		aDatos[0x11] = 0x30; aDatos[0x12] = 0x39;   // 12345
		aDatos[0x13] = 0x8C; aDatos[0x14] = 0xA0;   // salida 10:00:00
		aDatos[0x15] = 0x9A; aDatos[0x16] = 0xB0;   // llegada 11:00:00
		aDatos[0x17] = 2;
		aDatos[0x21] = 31; aDatos[0x22] = 0x93; aDatos[0x23] = 0xA8;   // 31 a las 10:30:00
		int[] aRespuesta = new int[132];
		aRespuesta[0] = 0xB1; aRespuesta[1] = 0x82; aRespuesta[3] = 0x0A;
		System.arraycopy(aDatos, 0, aRespuesta, 4, 128);
		// The SI5 answer is queued before the frame that starts the read. The test expects start
		// stored as station 1, finish as station 2 and the punch as station 31.
		oLinea.responderAlSiguienteComando(Telefono.trama(aRespuesta));
		oLinea.enviar(Telefono.trama(0xE5, 0x06, 0x00, 0x0A, 0x00, 0x01, 0x30, 0x39));

		assertTrue(Telefono.esperar(() -> "SiCard 12345 Ok".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertEquals("1;12345;10:00:00 2;12345;11:00:00 31;12345;10:30:00", cola());
		byte[] aEscrito = oLinea.leerEscrito();
		// The written command is STX, 0xB1, length 0, CRC, ETX. For exactly the two bytes B1 00,
		// CRCCalculator.crc returns them unchanged, so the CRC bytes are again -79, 0.
		assertEquals("[2, -79, 0, -79, 0, 3]", Arrays.toString(aEscrito));
	}

	@Test
	public void tarjetaSi9LeidaYEncolada() {
		int[] aDatos = new int[128];
		aDatos[12] = 0x00; aDatos[14] = 0x8C; aDatos[15] = 0xA0;   // salida 10:00:00
		aDatos[16] = 0x01; aDatos[18] = 0x0E; aDatos[19] = 0x10;   // llegada 13:00:00 (PM)
		aDatos[22] = 1;
		aDatos[25] = 0x12; aDatos[26] = 0xD6; aDatos[27] = 0x87;   // 1234567
		for (int i = 56; i < 128; i += 4)
			aDatos[i + 1] = 0xEE;
		aDatos[57] = 45; aDatos[58] = 0x93; aDatos[59] = 0xA8;   // 45 a las 10:30:00
		int[] aRespuesta = new int[133];
		aRespuesta[0] = 0xEF; aRespuesta[1] = 0x83; aRespuesta[3] = 0x0A;
		System.arraycopy(aDatos, 0, aRespuesta, 5, 128);
		// For SI9, card 0x12D687 is 1234567, and the finish's 0x0E10 is 3600 s, which with flag
		// 0x01 gives 13:00:00.
		oLinea.responderAlSiguienteComando(Telefono.trama(aRespuesta));
		oLinea.enviar(Telefono.trama(0xE8, 0x06, 0x00, 0x0A, 0x01, 0x12, 0xD6, 0x87));

		assertTrue(Telefono.esperar(() -> "SiCard 1234567 Ok".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertEquals("1;1234567;10:00:00 2;1234567;13:00:00 45;1234567;10:30:00", cola());
	}
}
