package jaru.ori.logic.sportident;

/**
 * Cálculo del CRC de las tramas del protocolo SportIdent (polinomio 0x8005,
 * registro de 16 bits) y conversión entre enteros y bytes.
 */
public class CRCCalculator {

	private static final int POLINOMIO = 0x8005;

	/**
	 * Calcula el CRC de los bytes dados (comando, longitud y datos, sin STX,
	 * CRC ni ETX). Con menos de dos bytes da 0 y con dos, esos mismos bytes.
	 * El resto se trata en palabras de 16 bits: con longitud impar la última
	 * palabra lleva el último byte en su parte alta, y con longitud par se
	 * añade una palabra final a 0.
	 *
	 * @param aDatos Bytes sobre los que se calcula
	 * @return El CRC de 16 bits
	 */
	public static int crc(byte[] aDatos) {
		int nLongitud = aDatos.length;

		if (nLongitud < 2)
			return 0;

		// The first two bytes go straight into the register, high byte first, without being
		// shifted through the polynomial.
		int nRegistro = ((aDatos[0] & 0xFF) << 8) | (aDatos[1] & 0xFF);

		if (nLongitud == 2)
			return nRegistro;

		// Example: 15 bytes give 14/2 + 0 = 7 words, and the last word holds byte 14 with a zero
		// low byte. Four bytes give 1 + 1 = 2 words: bytes 2 and 3, then a zero word.
		int nPalabras = (nLongitud - 1) / 2 + (nLongitud % 2 == 0 ? 1 : 0);

		for (int i = 0; i < nPalabras; i++) {
			int nPos = 2 + 2 * i;
			int nPalabra = 0;

			if (nPos < nLongitud)
				nPalabra = (aDatos[nPos] & 0xFF) << 8;
			if (nPos + 1 < nLongitud)
				nPalabra |= aDatos[nPos + 1] & 0xFF;

			for (int j = 0; j < 16; j++) {
				boolean bAcarreo = (nRegistro & 0x8000) != 0;
				// Shifts the top bit of the data word into the register. The 0xFFFF mask keeps the
				// register at 16 bits.
				nRegistro = ((nRegistro << 1) & 0xFFFF) | (nPalabra >> 15);
				nPalabra = (nPalabra << 1) & 0xFFFF;
				// The XOR depends on the bit that left the register in this step, so it must be
				// read before the shift.
				if (bAcarreo)
					nRegistro ^= POLINOMIO;
			}
		}

		return nRegistro;
	}

	/**
	 * Pasa un entero a 4 bytes, el más significativo primero.
	 *
	 * @param nValor Entero
	 * @return Array de 4 bytes
	 */
	public static byte[] intToByteArray(int nValor) {
		return new byte[] { (byte) (nValor >>> 24), (byte) (nValor >>> 16), (byte) (nValor >>> 8), (byte) nValor };
	}

	/**
	 * Pasa 4 bytes, el más significativo primero, a un entero.
	 *
	 * @param aBytes Array de 4 bytes
	 * @return Entero
	 */
	public static int byteArrayToInt(byte[] aBytes) {
		// Masking with 0xFF stops sign extension. Without it, a byte such as -1 would set every
		// higher bit.
		return ((aBytes[0] & 0xFF) << 24) | ((aBytes[1] & 0xFF) << 16) | ((aBytes[2] & 0xFF) << 8) | (aBytes[3] & 0xFF);
	}
}
