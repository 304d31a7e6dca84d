package jaru.ori.logic.sportident;

import jaru.sid.logic.CalculosSportident;

import java.util.Arrays;

/**
 * Marcaje del protocolo extendido (comando 0xD3, 19 bytes): STX, D3, 0D,
 * CN1 CN0, SI3 SI2 SI1 SI0, TD, TH TL, subsegundo, dirección de memoria
 * (3 bytes), CRC de los bytes 1 a 15 y ETX.
 */
public class SentenciaExt extends SentenciaSI {

	private static final long serialVersionUID = 1L;

	public boolean procesarSentencia(byte[] aSentencia) {
		if (aSentencia == null || aSentencia.length != 19 || aSentencia[0] != 0x02
				|| aSentencia[1] != (byte) 0xD3 || aSentencia[18] != 0x03)
			return false;

		// The CRC is stored high byte first at positions 16 and 17. copyOfRange excludes index 16,
		// so it covers bytes 1 to 15.
		int nCrc = ((aSentencia[16] & 0xFF) << 8) | (aSentencia[17] & 0xFF);
		if (nCrc != CRCCalculator.crc(Arrays.copyOfRange(aSentencia, 1, 16)))
			return false;

		int nTarjeta = CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(
				Arrays.copyOfRange(aSentencia, 5, 9));
		// Frames whose card number is zero or negative are rejected.
		if (nTarjeta <= 0)
			return false;

		// Station from CN1 CN0, high byte first. For example, 0x00 0x1F gives "31".
		setcEstacion("" + (((aSentencia[3] & 0xFF) << 8) | (aSentencia[4] & 0xFF)));
		setcSiCard("" + nTarjeta);
		// Seconds are TH*256+TL, and bit 0 of TD is passed as the half-day flag. In the tests,
		// 0x9B1C = 39708 with the bit clear gives "11:01:48", and 60 with the bit set gives
		// "12:01:00".
		setcHoraPaso(CalculosSportident.formatearSegundosEnHora(
				(aSentencia[10] & 0xFF) * 256 + (aSentencia[11] & 0xFF), aSentencia[9] & 0x01));
		return true;
	}
}
