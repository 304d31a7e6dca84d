package jaru.ori.logic.sportident;

import jaru.sid.logic.CalculosSportident;

/**
 * Marcaje del protocolo antiguo (comando 0x53, 14 bytes): STX, 53, TD,
 * estación, SI2 SI1 SI0, byte desconocido, TH TL, byte desconocido, CRC y ETX.
 */
public class SentenciaOld extends SentenciaSI {

	private static final long serialVersionUID = 1L;

	public boolean procesarSentencia(byte[] aSentencia) {
		if (aSentencia == null || aSentencia.length != 14 || aSentencia[0] != 0x02
				|| aSentencia[1] != 0x53 || aSentencia[13] != 0x03)
			return false;

		// Only three card bytes come in this frame, so a leading zero pads them to the four bytes
		// the decoder takes.
		int nTarjeta = CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(
				new byte[] { 0x00, aSentencia[4], aSentencia[5], aSentencia[6] });
		if (nTarjeta <= 0)
			return false;

		setcEstacion("" + (aSentencia[3] & 0xFF));
		setcSiCard("" + nTarjeta);
		// TD sits at byte 2 in this format. For example, 0x001E = 30 s with bit 0 set gives
		// "12:00:30".
		setcHoraPaso(CalculosSportident.formatearSegundosEnHora(
				(aSentencia[8] & 0xFF) * 256 + (aSentencia[9] & 0xFF), aSentencia[2] & 0x01));
		return true;
	}
}
