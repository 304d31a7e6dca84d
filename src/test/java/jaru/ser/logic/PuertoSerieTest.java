/*
 * Tests PuertoSerie over a USB serial line, with the test playing the station at the far end.
 * Setup plugs in a device through Telefono.enchufarEstacion, attaches a LineaSerie to its device
 * name, and opens a port in mode 2. linea.enviar queues bytes for the port to read,
 * linea.leerEscrito returns what the port wrote, and responderAlSiguienteComando queues a reply
 * for the next command. The cases cover sending, reading by count and between markers, read-only
 * and write-only modes, behaviour after closing, command framing with CRC and reading an SI5 card
 * through CalculosSportident.
 */
package jaru.ser.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.LineaSerie;
import com.felhr.usbserial.UsbSerialDevice;

import jaru.ori.gui.sportident.android.Telefono;
import jaru.sid.logic.CalculosSportident;
import jaru.sid.logic.TarjetaSi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Puerto serie (trabajo 15) sobre la línea USB de sustitución: la prueba hace de estación en el
 * otro extremo de la línea.
 */
@RunWith(RobolectricTestRunner.class)
public class PuertoSerieTest {

	/**
	 * UsbManager from the Robolectric application, used to open a connection to the plugged
	 * device.
	 */
	private UsbManager usb;
	private UsbDevice dispositivo;
	private LineaSerie linea;
	private PuertoSerie ps;

	@Before
	public void conectarEstacion() {
		usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		dispositivo = Telefono.enchufarEstacion();
		// The line is attached to the device's name before the port is opened on that device.
		linea = LineaSerie.conectar(dispositivo.getDeviceName());
		ps = abrir(2);
	}

	/** Puerto nuevo sobre el dispositivo, abierto en el modo dado. */
	private PuertoSerie abrir(int modo) {
		PuertoSerie p = new PuertoSerie();
		// The port wraps a UsbSerialDevice built from the device and a fresh connection. abrir and
		// getBAbierto are both asserted, so a failed open stops the test here.
		p.setSc(UsbSerialDevice.createUsbSerialDevice(dispositivo, usb.openDevice(dispositivo)));
		assertTrue(p.abrir(modo));
		assertTrue(p.getBAbierto());
		return p;
	}

	/**
	 * Each int is narrowed to a byte, so values such as 0xB1 can be written in unsigned form.
	 */
	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	@Test
	public void enviarTextoYBytes() {
		ps.enviar("Test");
		// Text goes out as its US-ASCII bytes, one byte per character.
		assertArrayEquals("Test".getBytes(StandardCharsets.US_ASCII), linea.leerEscrito());
		ps.enviar(b(0x02, 0xB1, 0x00, 0xFF, 0x03));
		assertArrayEquals(b(0x02, 0xB1, 0x00, 0xFF, 0x03), linea.leerEscrito());
	}

	@Test
	public void recibirPorCuenta() {
		// Al llegar a la cuenta no se consume ningún byte más
		linea.enviar("ABCDEFG".getBytes(StandardCharsets.US_ASCII));
		// A count takes exactly that many bytes, and -1 takes whatever remains, here "FG".
		assertEquals("ABC", ps.recibir(3));
		assertEquals("DE", ps.recibir(2));
		assertEquals("FG", ps.recibir(-1));
		linea.enviar(b(0x02, 0xE7, 0x80, 0x04, 0x05, 0x06));
		assertArrayEquals(b(0x02, 0xE7), ps.recibirBytes(2));
		assertArrayEquals(b(0x80, 0x04, 0x05, 0x06), ps.recibirBytes(-1));
		// With nothing left, recibirBytes gives null, while the string readers give "" (see the
		// empty results further down).
		assertNull(ps.recibirBytes(-1));
	}

	@Test
	public void recibirEntreMarcadores() {
		// Lo que sigue al fin queda para la siguiente lectura
		linea.enviar("xx<ab<c><d>".getBytes(StandardCharsets.US_ASCII));
		// Bytes before the first start marker ("xx") are dropped. The first end marker after the
		// start closes the frame, so the inner '<' is kept.
		assertEquals("<ab<c>", ps.recibir('<', '>'));
		assertEquals("<d>", ps.recibir('<', '>'));
		// The leading 0xFF is skipped, and the second frame stays buffered for the next call.
		linea.enviar(b(0xFF, 0x02, 0x53, 0x03, 0x02, 0xD3, 0x03));
		assertArrayEquals(b(0x02, 0x53, 0x03), ps.recibirBytes(0x02, 0x03));
		assertArrayEquals(b(0x02, 0xD3, 0x03), ps.recibirBytes(0x02, 0x03));
		// Sin fin: lo que siguió al inicio; sin inicio: nada
		linea.enviar(b(0x10, 0x02, 0x11));
		// With a start marker but no end, the bytes from the start onward are returned.
		assertArrayEquals(b(0x02, 0x11), ps.recibirBytes(0x02, 0x03));
		linea.enviar(b(0x10, 0x11));
		assertNull(ps.recibirBytes(0x02, 0x03));
		linea.enviar("abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals("", ps.recibir('<', '>'));
	}

	@Test
	public void abrirSegunModoYCerrar() {
		// Modo 0 solo lee, modo 1 solo escribe
		ps.cerrar();
		// In mode 0 a send writes nothing to the line, but reading still works.
		PuertoSerie lectura = abrir(0);
		lectura.enviar("x");
		assertEquals(0, linea.leerEscrito().length);
		linea.enviar(b(0x41));
		assertEquals("A", lectura.recibir(-1));
		lectura.cerrar();
		// In mode 1 the queued byte is not read, and recibirBytes returns null, while sending
		// works.
		PuertoSerie escritura = abrir(1);
		linea.enviar(b(0x41));
		assertNull(escritura.recibirBytes(-1));
		escritura.enviar("y");
		assertArrayEquals(b('y'), linea.leerEscrito());

		// Cerrado: no envía ni recibe, y sin dispositivo no se vuelve a abrir
		assertTrue(escritura.cerrar());
		assertFalse(escritura.getBAbierto());
		escritura.enviar("z");
		escritura.enviar(b(0x02));
		// enviarComando reports false on a closed port instead of writing.
		assertFalse(CalculosSportident.enviarComando(b(0xB1, 0x00), escritura));
		assertEquals(0, linea.leerEscrito().length);
		linea.enviar(b(0x02, 0x41, 0x03));
		assertEquals("", escritura.recibir(-1));
		assertEquals("", escritura.recibir(0x02, 0x03));
		assertNull(escritura.recibirBytes(-1));
		assertNull(escritura.recibirBytes(0x02, 0x03));
		assertTrue(escritura.cerrar());
		// A second cerrar still returns true, but reopening the closed port fails.
		assertFalse(escritura.abrir(2));
	}

	@Test
	public void enviarComandoConTramaYCrc() {
		assertTrue(CalculosSportident.enviarComando(b(0xB1, 0x00), ps));
		// A frame is 02, the command bytes, two CRC bytes, then 03. For command B1 00 the CRC
		// bytes come out as B1 00.
		assertArrayEquals(b(0x02, 0xB1, 0x00, 0xB1, 0x00, 0x03), linea.leerEscrito());
		assertTrue(CalculosSportident.enviarComando(b(0xF0, 0x01, 0x4D), ps));
		// For F0 01 4D the CRC bytes are 6D 0A.
		assertArrayEquals(b(0x02, 0xF0, 0x01, 0x4D, 0x6D, 0x0A, 0x03), linea.leerEscrito());
	}

	@Test
	public void leerTarjetaSi5CrcErroneoPuertoCerradoONak() {
		// Respuesta 02 B1 82 CN1 CN0 d0..d127 CRC1 CRC0 03, CRC sobre bytes 1..len-4
		byte[] datos = new byte[128];
		// 128 data bytes from i * 7 + 3, narrowed to a byte, so they differ from position to
		// position.
		for (int i = 0; i < 128; i++)
			datos[i] = (byte) (i * 7 + 3);
		// Fields are B1, length 0x82, CN1 = 0 (campos[2] stays 0), CN0 = 1, then the 128 data
		// bytes. trama adds STX, two CRC bytes and ETX, for 136 bytes in all.
		int[] campos = new int[132];
		campos[0] = 0xB1;
		campos[1] = 0x82;
		campos[3] = 0x01;
		for (int i = 0; i < 128; i++)
			campos[i + 4] = datos[i] & 0xFF;
		// The reply is given once leerTarjeta sends its command. That command is checked below as
		// the B1 00 frame.
		linea.responderAlSiguienteComando(Telefono.trama(campos));
		TarjetaSi t = CalculosSportident.crearTarjetaSI(412345);
		// Only the 128 data bytes come back, without command, length, CN or CRC bytes.
		assertArrayEquals(datos, CalculosSportident.leerTarjeta(t, ps, true));
		assertArrayEquals(b(0x02, 0xB1, 0x00, 0xB1, 0x00, 0x03), linea.leerEscrito());

		// Con el puerto cerrado no devuelve la tarjeta anterior
		ps.cerrar();
		// A closed port gives null, not data left over from the previous read.
		assertNull(CalculosSportident.leerTarjeta(CalculosSportident.crearTarjetaSI(412345), ps, true));
		ps = abrir(2);

		// Bloque con CRC erróneo: la lectura falla
		byte[] erronea = Telefono.trama(campos);
		// In the 136-byte frame, index 133 is the high CRC byte. Flipping its low bit makes the
		// CRC check fail.
		erronea[133] ^= 0x01;
		linea.responderAlSiguienteComando(erronea);
		assertNull(CalculosSportident.leerTarjeta(CalculosSportident.crearTarjetaSI(412345), ps, true));

		// A reply that is just the single byte 0x15 also makes the read return null.
		linea.responderAlSiguienteComando(b(0x15));
		assertNull(CalculosSportident.leerTarjeta(CalculosSportident.crearTarjetaSI(412345), ps, true));
	}
}
