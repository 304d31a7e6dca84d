/*
 * Plain JUnit tests of CalculosSportident and the TarjetaSi families, with no Android runner. They
 * cover conversion between card numbers and the four sentence bytes, choice of family by number
 * range and by bytes, and decoding of hand-built memory images for each family. They also cover
 * punch lookups, neutralization, text and binary files, deserialization that admits only certain
 * classes, and time helpers. Images start filled with 0xEE from vacia, and poner writes fields at
 * fixed offsets. imagenModerna adds the header shared by SI8 and later cards, which
 * comprobarCabecera checks after procesarDatos.
 */
package jaru.sid.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Datos de tarjeta (trabajo 14): números de tarjeta, familia por número, decodificación de la
 * memoria de cada familia, búsquedas de pasos, neutralización y ficheros.
 */
public class TarjetasSportidentTest {

	/**
	 * Fresh folder per test for the CSV, serialized card and binary files.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/** Escribe valores consecutivos en la imagen desde la posición dada. */
	private static void poner(byte[] d, int pos, int... valores) {
		// Each value is narrowed to a byte, so a call like numero >> 8 keeps only its low 8 bits.
		// Writing past the array end throws.
		for (int i = 0; i < valores.length; i++)
			d[pos + i] = (byte) valores[i];
	}

	/** Imagen vacía (0xEE) del tamaño dado. */
	private static byte[] vacia(int tam) {
		byte[] d = new byte[tam];
		// 0xEE is the filler the decoders meet in unused fields. For example
		// obtenerSegundosDesdeBytes gives -1 for EE EE with a third argument of 1.
		Arrays.fill(d, (byte) 0xEE);
		return d;
	}

	/**
	 * Cabecera común de SI8 en adelante: limpieza 10:00:00 (8..11), salida 13:00:00,250 con PM
	 * (12..15), meta 14:00:00 con PM (16..19) y número en 25..27.
	 */
	private static byte[] imagenModerna(int tam, int numero) {
		byte[] d = vacia(tam);
		// 0x8CA0 = 140 * 256 + 160 = 36000 seconds, which is 10:00:00.
		poner(d, 8, 0x00, 0xEE, 0x8C, 0xA0);
		// 0x0E10 is 3600 s, and the PM half adds 43200 for 46800. A sub-second byte of 0x40 is
		// 64/256 of a second, which matches the expected 250.
		poner(d, 12, 0x81, 0x40, 0x0E, 0x10);
		// 0x1C20 is 7200 s, plus 43200 gives 50400. The 0xEE byte in sub-second position yields 0
		// for nSubSecFinish.
		poner(d, 16, 0x01, 0xEE, 0x1C, 0x20);
		// Byte 24 is 0 and bytes 25..27 hold the number high byte first. For example 2345678 =
		// 0x23CACE is written as 23 CA CE.
		poner(d, 24, 0x00, numero >> 16, numero >> 8, numero);
		return d;
	}

	/** Comprueba número y horas de la cabecera de imagenModerna. */
	private static void comprobarCabecera(TarjetaSi t, int numero) {
		assertEquals(numero, t.getnSiCard());
		assertEquals(36000, t.getnClearTime());
		// Clear and check times must both read 36000.
		assertEquals(36000, t.getnCheckTime());
		assertEquals(46800, t.getnStartTime());
		assertEquals(250, t.getnSubSecStart());
		assertEquals(50400, t.getnFinishTime());
		assertEquals(0, t.getnSubSecFinish());
	}

	/**
	 * SI5 412345: salida 10:00:00, meta 11:30:00, 31 a las 10:15:00 en el primer hueco y 32 a las
	 * 11:00:00 en el último (30).
	 */
	private static TarjetaSi si5Decodificada(long nTIni, int serie) {
		byte[] d = vacia(128);
		// From 0x11: 0x3039 = 12345, start 0x8CA0 = 36000, finish 0xA1B8 = 41400 (11:30:00).
		poner(d, 0x11, 0x30, 0x39, 0x8C, 0xA0, 0xA1, 0xB8, 3);
		// With series 4 the number is 412345. With series 1 the test expects plain 12345.
		poner(d, 0x1C, serie);
		// First slot at 0x21: control 31 at 0x9024 = 36900, which is 10:15:00.
		poner(d, 0x21, 31, 0x90, 0x24);
		// Slot at 0x7D, read back as index 29: control 32 at 0x9AB0 = 39600, which is 11:00:00.
		poner(d, 0x7D, 32, 0x9A, 0xB0);
		TarjetaSi5 t = (TarjetaSi5) CalculosSportident.crearTarjetaSI(412345);
		// nTIni is set before procesarDatos because it decides which times are moved to the
		// afternoon.
		t.setnTIni(nTIni);
		t.setaDatos(d);
		assertTrue(t.procesarDatos());
		return t;
	}

	/** Tarjeta con una tabla de pasos dada (controles y segundos). */
	private static TarjetaSi conPasos(int[] controles, long[] tiempos) {
		// The family does not matter here, because the punch arrays are set directly and no image
		// is decoded.
		TarjetaSi t = CalculosSportident.crearTarjetaSI(1234567);
		t.setaPunchingRecords(controles);
		t.setaPunchingTime(tiempos);
		return t;
	}

	/** Familia elegida por número: clase y versión, o "null". */
	private static String familia(int n) {
		TarjetaSi t = CalculosSportident.crearTarjetaSI(n);
		// Gives class name and version joined by ':', such as "TarjetaSi5:5", so one string
		// settles both.
		return t == null ? "null" : t.getClass().getSimpleName() + ":" + t.getcVersion();
	}

	@Test
	public void numeroTarjetaABytesYVuelta() {
		// 412345 becomes series 4 in the second byte and 12345 = 0x3039 in the last two. 1500000 =
		// 0x16E360 fills the low three bytes, with 1 in the first byte.
		assertArrayEquals(new byte[] { 0, 4, 0x30, 0x39 }, CalculosSportident.obtenerDatosSentenciaDesdeNumeroTarjeta(412345));
		assertArrayEquals(new byte[] { 1, 22, (byte) 227, 96 }, CalculosSportident.obtenerDatosSentenciaDesdeNumeroTarjeta(1500000));
		// 3000000, which has no family, gives four zero bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, CalculosSportident.obtenerDatosSentenciaDesdeNumeroTarjeta(3000000));
		// Each number goes to bytes and back unchanged, across every family's range.
		for (int n : new int[] { 1, 12345, 65000, 212345, 312345, 465000, 500000, 999999, 0x00FF0000, 0x00FFFFFF,
				1234567, 2345678, 4123456, 6123456, 7123456, 8123456, 9999999, 14123456 })
			assertEquals(n, CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(
					CalculosSportident.obtenerDatosSentenciaDesdeNumeroTarjeta(n)));
		// SI3..SI0 de una estación: serie SI5 en SI2, resto 24 bits ignorando SI3
		assertEquals(425074, CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(new byte[] { 0, 4, 0x61, (byte) 0xF2 }));
		// 0x0F4240 = 1000000 comes back from the low three bytes. The 425074 case above is series
		// 4 * 100000 plus 0x61F2 = 25074.
		assertEquals(0x0F4240, CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(new byte[] { 0x01, 0x0F, 0x42, 0x40 }));
		// An array shorter than four bytes, or null, gives 0 instead of throwing.
		assertEquals(0, CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(new byte[] { 0, 4 }));
		assertEquals(0, CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(null));
	}

	@Test
	public void familiaDeTarjetaPorNumeroConBordes() {
		// First column is the expected family, the rest are numbers that must map to it, most at a
		// range edge. For example 465000 is SI5 but 465001 has no family. Most families also have
		// a second, higher band, such as SI9 at 17777216..18777215.
		String[][] casos = {
				{ "null", "0", "-1", "465001", "499999", "3000000", "3999999", "5000000", "5999999", "10000000",
						"13999999", "15000000", "16711679", "16777216", "17777215", "18777216", "35554431",
						"36554432", "71108863", "72108864", "106663295", "107663296", "248881023", "249881024",
						"258658239", "261658240" },
				{ "TarjetaSi5:5", "1", "465000" },
				{ "TarjetaSi6:6", "500000", "999999" },
				{ "TarjetaSi6Star:6*", "16711680", "16777215" },
				{ "TarjetaSi9:9", "1000000", "1999999", "17777216", "18777215" },
				{ "TarjetaSi8:8", "2000000", "2999999", "35554432", "36554431" },
				{ "TarjetaSipCard:pCard", "4000000", "4999999", "71108864", "72108863" },
				{ "TarjetaSitCard:tCard", "6000000", "6999999", "106663296", "107663295" },
				{ "TarjetaSitCard:fCard", "14000000", "14999999", "248881024", "249881023" },
				{ "TarjetaSiSiac:10", "7000000", "7999999", "258658240", "259658239" },
				{ "TarjetaSiSiac:SIAC", "8000000", "8999999", "259658240", "260658239" },
				{ "TarjetaSiSiac:11", "9000000", "9999999", "260658240", "261658239" } };
		for (String[] caso : casos)
			for (int i = 1; i < caso.length; i++)
				assertEquals(caso[i], caso[0], familia(Integer.parseInt(caso[i])));
		// Desde los bytes SI3..SI0 de la sentencia
		assertTrue(CalculosSportident.crearTarjetaSI(new byte[] { 0, 2, 0x30, 0x39 }) instanceof TarjetaSi5);
		assertTrue(CalculosSportident.crearTarjetaSI(new byte[] { 0x01, 0x12, (byte) 0xD6, (byte) 0x87 }) instanceof TarjetaSi9);
	}

	@Test
	public void decodificarSi5ConHoraDeInicio() {
		TarjetaSi t = si5Decodificada(0, 4);
		assertEquals(412345, t.getnSiCard());
		assertEquals(36000, t.getnStartTime());
		assertEquals(41400, t.getnFinishTime());
		// Con hora de comprobación, la SI5 sigue sin fracción de segundo
		assertEquals(0, t.getnSubSecStart());
		assertEquals(0, t.getnSubSecFinish());
		// Empty slots decode as control 0 with time -1. Filled slots keep their position, so the
		// second punch sits at index 29.
		assertEquals(31, t.getnPunchingRecords(0));
		assertEquals(36900, t.getnPunchingTime(0));
		assertEquals(0, t.getnPunchingRecords(1));
		assertEquals(-1, t.getnPunchingTime(1));
		assertEquals(32, t.getnPunchingRecords(29));
		assertEquals(39600, t.getnPunchingTime(29));
		// Sin serie extendida y con inicio 10:16:40: lo anterior pasa a la tarde
		t = si5Decodificada(37000, 1);
		assertEquals(12345, t.getnSiCard());
		assertEquals(36000 + 43200, t.getnStartTime());
		assertEquals(41400, t.getnFinishTime());
		assertEquals(36900 + 43200, t.getnPunchingTime(0));
		assertEquals(39600, t.getnPunchingTime(29));
		assertEquals(-1, t.getnPunchingTime(1));
	}

	@Test
	public void decodificarSi6YSi6Estrella() {
		// Both SI6 classes are given the same image and must decode it identically.
		for (TarjetaSi t : new TarjetaSi[] { new TarjetaSi6(), new TarjetaSi6Star() }) {
			byte[] d = vacia(1024);
			// 0x0927C0 = 589824 + 10176 = 600000.
			poner(d, 11, 0x09, 0x27, 0xC0);                 // 600000
			poner(d, 20, 0x01, 0xEE, 0x1C, 0x20);           // meta 14:00:00
			poner(d, 24, 0x81, 0x40, 0x0E, 0x10);           // salida 13:00:00,250
			poner(d, 28, 0x00, 0xEE, 0x8C, 0xA0);           // comprobación 10:00:00
			poner(d, 32, 0x00, 0xEE, 0x8B, 0xB0);           // limpieza 09:56:00
			// 0x1130 is 4400 s, and the expected 47600 adds 43200 to it.
			poner(d, 768, 0x01, 31, 0x11, 0x30);            // 31 a las 13:13:20
			// Offset 768 + 252 = 1020, the last slot of that block. Its time 0x1234 = 4660 s stays
			// in the morning, and the control comes out as 266.
			poner(d, 768 + 63 * 4, 0x40, 0x0A, 0x12, 0x34); // 266 a las 01:17:40
			// Offset 256 + 508 = 764, the last slot of the lower block. 0x1770 is 6000 s, and the
			// expected 49200 adds 43200. The expected order 31, 266, 769 shows the 768 block read
			// before this one.
			poner(d, 256 + 127 * 4, 0xC1, 0x01, 0x17, 0x70); // 769 a las 13:40:00
			t.setaDatos(d);
			assertTrue(t.procesarDatos());
			assertEquals(600000, t.getnSiCard());
			assertEquals(35760, t.getnClearTime());
			assertEquals(36000, t.getnCheckTime());
			assertEquals(46800, t.getnStartTime());
			assertEquals(250, t.getnSubSecStart());
			assertEquals(50400, t.getnFinishTime());
			// Three filled slots give a counter of 3, and index 3 stays 0.
			assertEquals(3, t.getnCounter());
			assertArrayEquals(new int[] { 31, 266, 769, 0 }, Arrays.copyOf(t.getaPunchingRecords(), 4));
			assertArrayEquals(new long[] { 47600, 4660, 49200, 0 }, Arrays.copyOf(t.getaPunchingTime(), 4));
		}
	}

	@Test
	public void decodificarSi8Si9PCardYSiac() {
		// Each row is card, number, image size, offset of the first punch slot and slot count.
		Object[][] casos = { { new TarjetaSi8(), 2345678, 256, 0x88, 30 }, { new TarjetaSi9(), 1234567, 256, 56, 50 },
				{ new TarjetaSipCard(), 4123456, 256, 176, 20 }, { new TarjetaSiSiac(), 8123456, 1024, 512, 128 } };
		for (Object[] caso : casos) {
			TarjetaSi t = (TarjetaSi) caso[0];
			int numero = (Integer) caso[1], base = (Integer) caso[3], huecos = (Integer) caso[4];
			byte[] d = imagenModerna((Integer) caso[2], numero);
			poner(d, base, 0x01, 31, 0x11, 0x30);                     // 31 a las 13:13:20
			// The last slot always ends the image: SI8 0x88 + 116 = 252, SI9 56 + 196 = 252, pCard
			// 176 + 76 = 252, SIAC 512 + 508 = 1020.
			poner(d, base + 4 * (huecos - 1), 0xC1, 0x01, 0x17, 0x70); // 769 a las 13:40:00
			t.setaDatos(d);
			String clase = t.getClass().getSimpleName();
			assertTrue(clase, t.procesarDatos());
			comprobarCabecera(t, numero);
			// Only the two written slots count. The third entry stays 0.
			assertEquals(clase, 2, t.getnCounter());
			assertArrayEquals(clase, new int[] { 31, 769, 0 }, Arrays.copyOf(t.getaPunchingRecords(), 3));
			assertArrayEquals(clase, new long[] { 47600, 49200, 0 }, Arrays.copyOf(t.getaPunchingTime(), 3));
		}
	}

	@Test
	public void decodificarTCard() {
		byte[] d = imagenModerna(256, 6123456);
		// tCard slots take 8 bytes from offset 56. The expected code is 31 * 262144 + 2 * 1024 + 5
		// * 4 = 8128532, and the time 0x0E10 plus 43200 is 46800.
		poner(d, 56, 31, 0x02, 0x05, 0x00, 0x01, 0x0E, 0x10); // código empaquetado con subetiqueta, 13:00:00
		// 56 + 24 * 8 = 248, the last of 25 slots. Time bytes 00 00 after the 0x01 give 43200,
		// which is 12:00:00.
		poner(d, 56 + 24 * 8, 5, 0, 0, 0, 0x01, 0, 0);      // último hueco: código 5 solo, 12:00:00
		TarjetaSi t = new TarjetaSitCard();
		t.setaDatos(d);
		assertTrue(t.procesarDatos());
		comprobarCabecera(t, 6123456);
		assertEquals(2, t.getnCounter());
		assertArrayEquals(new int[] { 31 * 262144 + 2 * 1024 + 0x05 * 4, 5, 0 }, Arrays.copyOf(t.getaPunchingRecords(), 3));
		assertArrayEquals(new long[] { 46800, 43200, 0 }, Arrays.copyOf(t.getaPunchingTime(), 3));
	}

	@Test
	public void buscarPasosPorControl() {
		// Controls 31 and 32 each appear twice, so first and last lookups differ. The trailing
		// zeros stand for empty slots.
		TarjetaSi t = conPasos(new int[] { 31, 40, 32, 31, 33, 32, 0, 0 },
				new long[] { 36000, 36600, 37200, 37800, 38400, 39000, 0, 0 });
		// The first 31 wins. An absent control or control 0 gives -1.
		assertEquals(36000, t.buscarPasoPorControl(31));
		assertEquals(-1, t.buscarPasoPorControl(99));
		assertEquals(-1, t.buscarPasoPorControl(0));

		// The search starts at the given index, so from 1 the second 31 at 37800 is found.
		assertEquals(37200, t.buscarPasoPorControlDesdeIndice(32, 0, null));
		assertEquals(37800, t.buscarPasoPorControlDesdeIndice(31, 1, null));
		// A listed control met before the target, here 40 at index 1, ends the search with -1. 33
		// comes after the first 32, so it does not stop the search, and 0 in the list is ignored.
		assertEquals(-1, t.buscarPasoPorControlDesdeIndice(32, 0, new int[] { 40 }));
		assertEquals(37200, t.buscarPasoPorControlDesdeIndice(32, 0, new int[] { 0, 33 }));
		assertEquals(-1, t.buscarPasoPorControlDesdeIndice(32, -1, null));
		assertEquals(-1, t.buscarPasoPorControlDesdeIndice(0, 0, null));

		// The last 32 is at index 5, at 39000. With 33 (index 4) as a stop, the last 32 before it
		// is at 37200.
		assertEquals(39000, t.buscarUltimoPasoPorControlDesdeIndice(32, 0, null));
		assertEquals(37200, t.buscarUltimoPasoPorControlDesdeIndice(32, 0, new int[] { 33 }));
		assertEquals(-1, t.buscarUltimoPasoPorControlDesdeIndice(32, 0, new int[] { 40 }));
		assertEquals(-1, t.buscarUltimoPasoPorControlDesdeIndice(0, 0, null));

		assertEquals(0, t.buscarIndicePasoPorControlDesdeIndice(31, 0));
		// Index-returning variant: from 1 the next 31 is at index 3, and from 4 there is none.
		assertEquals(3, t.buscarIndicePasoPorControlDesdeIndice(31, 1));
		assertEquals(-1, t.buscarIndicePasoPorControlDesdeIndice(31, 4));
		assertEquals(-1, t.buscarIndicePasoPorControlDesdeIndice(0, 0));

		// Starts after the first 31 (index 0) and takes the first of 33 or 32, which is 32 at
		// 37200. After 40 (index 1) the first 33 is at 38400.
		assertEquals(37200, t.buscarPasoPorAlgunControlDesdeControlInicial(31, new int[] { 33, 32 }));
		assertEquals(38400, t.buscarPasoPorAlgunControlDesdeControlInicial(40, new int[] { 33 }));
		// After 33 (index 4) only 32 and zeros follow, so 40 is never met and 0 does not match.
		assertEquals(-1, t.buscarPasoPorAlgunControlDesdeControlInicial(33, new int[] { 40, 0 }));
		assertEquals(-1, t.buscarPasoPorAlgunControlDesdeControlInicial(31, null));
		assertEquals(-1, t.buscarPasoPorAlgunControlDesdeControlInicial(99, new int[] { 32 }));

		// The given index is included: from 5 the 32 at that very index gives 39000.
		assertEquals(38400, t.buscarPasoPorAlgunControlDesdeIndice(3, new int[] { 32, 33 }));
		assertEquals(39000, t.buscarPasoPorAlgunControlDesdeIndice(5, new int[] { 32, 33 }));
		assertEquals(-1, t.buscarPasoPorAlgunControlDesdeIndice(0, new int[] { 0, 99 }));
		assertEquals(-1, t.buscarPasoPorAlgunControlDesdeIndice(0, null));

		t.setnStartTime(35000);
		t.setnFinishTime(40000);
		// A found control gives its time: 36000 is 10:00:00. For an absent control, true takes the
		// start, 35000 = 09:43:20, and false takes the finish, 40000 = 11:06:40.
		assertEquals("10:00:00", t.componerHoraSalidaMetaControlNormal(31, false));
		assertEquals("09:43:20", t.componerHoraSalidaMetaControlNormal(99, true));
		assertEquals("11:06:40", t.componerHoraSalidaMetaControlNormal(0, false));
		t.setnFinishTime(-1);
		// With the finish at -1 and the control absent, the result is an empty string.
		assertEquals("", t.componerHoraSalidaMetaControlNormal(99, false));
	}

	@Test
	public void calcularNeutralizacionConErrores() {
		// Dos parejas 31→32 (120 s con 32 repetido y 60 s): 3 minutos; 181 s redondea a 4
		assertEquals(3, conPasos(new int[] { 31, 32, 32, 50, 31, 32, 0 },
				new long[] { 100, 200, 220, 300, 500, 560, 0 }).calcularNeutralizacion(31, 32));
		// The first of the repeated 31s counts: 281 - 100 = 181 s, which rounds up to 4. The later
		// 31 at 110 would give 171 s.
		assertEquals(4, conPasos(new int[] { 31, 31, 32 }, new long[] { 100, 110, 281 }).calcularNeutralizacion(31, 32));
		// Errores de orden o falta de control2
		assertEquals(-1, conPasos(new int[] { 32, 31 }, new long[] { 100, 200 }).calcularNeutralizacion(31, 32));
		assertEquals(-1, conPasos(new int[] { 31, 50 }, new long[] { 100, 200 }).calcularNeutralizacion(31, 32));
		assertEquals(-1, conPasos(new int[] { 31, 40, 31, 32 }, new long[] { 100, 200, 300, 400 }).calcularNeutralizacion(31, 32));
		assertEquals(-1, conPasos(new int[] { 31, 32, 0 }, new long[] { 300, 200, 0 }).calcularNeutralizacion(31, 32));
		// Controles <= 0 o ausentes
		assertEquals(0, conPasos(new int[] { 31, 32 }, new long[] { 100, 200 }).calcularNeutralizacion(0, 32));
		assertEquals(0, conPasos(new int[] { 31, 32 }, new long[] { 100, 200 }).calcularNeutralizacion(31, -1));
		assertEquals(0, conPasos(new int[] { 40, 50 }, new long[] { 100, 200 }).calcularNeutralizacion(31, 32));
	}

	@Test
	public void volcarContenidoBasicoAnadeLineas() throws Exception {
		File f = new File(carpeta.getRoot(), "basico.csv");
		TarjetaSi t = si5Decodificada(0, 4);
		// The row is the given id, card number, version 5, two empty fields, start and finish,
		// then control;time for filled slots only.
		t.volcarContenidoBasicoAFichero(f.getPath(), "101");
		String linea = "101;412345;5;;;10:00:00;11:30:00;31;10:15:00;32;11:00:00\n";
		assertEquals(linea, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		// Writing again appends a second identical row instead of replacing the file.
		t.volcarContenidoBasicoAFichero(f.getPath(), "101");
		assertEquals(linea + linea, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void tarjetaGuardadaYCargadaSoloConClasesAdmitidas() throws Exception {
		TarjetaSi t = CalculosSportident.crearTarjetaSI(1234567);
		t.setaDatos(imagenModerna(256, 1234567));
		t.procesarDatos();
		String ruta = carpeta.newFile("si9.bin").getPath();
		// The card is serialized to the file, and loading brings back the same class, version,
		// image and punch times.
		assertTrue(CalculosSportident.volcarContenidoTarjetaAFichero(ruta, t));
		TarjetaSi c = (TarjetaSi) CalculosSportident.cargarContenidoTarjetaDesdeFichero(ruta);
		assertTrue(c instanceof TarjetaSi9);
		assertEquals("9", c.getcVersion());
		comprobarCabecera(c, 1234567);
		assertArrayEquals(t.getaDatos(), c.getaDatos());
		assertArrayEquals(t.getaPunchingTime(), c.getaPunchingTime());

		// Clases fuera de jaru.*, java.lang y java.util, también anidadas: null
		ArrayList<Object> lista = new ArrayList<>();
		lista.add(BigInteger.TEN);
		// A java.io.File at top level, and a java.util list holding a java.math.BigInteger, must
		// both load as null.
		for (Object o : new Object[] { new File("x"), lista }) {
			File f = carpeta.newFile();
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
				oos.writeObject(o);
			}
			assertNull(o.toString(), CalculosSportident.cargarContenidoTarjetaDesdeFichero(f.getPath()));
		}
		// A missing file loads as null, and writing to a directory path returns false.
		assertNull(CalculosSportident.cargarContenidoTarjetaDesdeFichero(new File(carpeta.getRoot(), "no").getPath()));
		assertFalse(CalculosSportident.volcarContenidoTarjetaAFichero(carpeta.getRoot().getPath(), t));
	}

	@Test
	public void bytesAFicheroYVuelta() throws Exception {
		String ruta = new File(carpeta.getRoot(), "datos.bin").getPath();
		// The two arrays are written one after the other into a single file.
		assertTrue(CalculosSportident.volcarBytesAFicheroBinario(ruta, new byte[] { 1, 2, (byte) 0xEE }, new byte[] { (byte) 0xFF }));
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xEE, (byte) 0xFF }, CalculosSportident.cargarBytesDesdeFicheroBinario(ruta));
		// A second write replaces the earlier content rather than adding to it.
		assertTrue(CalculosSportident.volcarBytesAFicheroBinario(ruta, new byte[] { 7 }, new byte[0]));
		assertArrayEquals(new byte[] { 7 }, CalculosSportident.cargarBytesDesdeFicheroBinario(ruta));
		// A directory path cannot be written, so the call returns false.
		assertFalse(CalculosSportident.volcarBytesAFicheroBinario(carpeta.getRoot().getPath(), new byte[] { 1 }, new byte[0]));
	}

	@Test
	public void horasSegundosYBytes() {
		assertEquals("00:00:00", CalculosSportident.formatearSegundosEnHora(0, 0));
		assertEquals("09:05:07", CalculosSportident.formatearSegundosEnHora(32707, 0));
		// 32707 s is 09:05:07, and a second argument of 1 adds twelve hours.
		assertEquals("21:05:07", CalculosSportident.formatearSegundosEnHora(32707, 1));
		assertEquals(45296, CalculosSportident.formatearHoraEnSegundos("12:34:56"));
		// A single-digit hour is accepted. Null, empty, missing fields, non-digits and a
		// three-digit seconds field each give -1.
		assertEquals(32707, CalculosSportident.formatearHoraEnSegundos("9:05:07"));
		for (String mal : new String[] { null, "", "12:34", "ab:cd:ef", "12:34:567" })
			assertEquals(String.valueOf(mal), -1, CalculosSportident.formatearHoraEnSegundos(mal));
		// EE EE with flag 1 gives -1. EE 00 with flag 0 is read as plain 0xEE00 = 60928.
		assertEquals(-1, CalculosSportident.obtenerSegundosDesdeBytes((byte) 0xEE, (byte) 0xEE, 1));
		assertEquals(0xEE00, CalculosSportident.obtenerSegundosDesdeBytes((byte) 0xEE, (byte) 0x00, 0));
		assertEquals(65535, CalculosSportident.obtenerSegundosDesdeBytes((byte) 0xFF, (byte) 0xFF, 0));
		// 0x8CA0 = 36000 and flag 1 adds 43200.
		assertEquals(36000 + 43200, CalculosSportident.obtenerSegundosDesdeBytes((byte) 0x8C, (byte) 0xA0, 1));
	}
}
