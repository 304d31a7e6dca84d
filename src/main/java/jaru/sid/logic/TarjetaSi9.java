/*
 * Decodes a 256-byte card image into the TarjetaSi fields: card number, clear, check, start and
 * finish times, and up to 50 punches. The constructor allocates the buffers, selects blocks 0 and
 * 1, and writes 0xEE into each punch slot so that slots left unfilled by a read are skipped.
 * procesarDatos runs the decoders in order and ends with obtenerFichajes, which stores the punches
 * from offset 56 and sets nCounter to the number kept. It returns true only when the card number
 * is positive and that scan completes without an exception.
 */
package jaru.sid.logic;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TarjetaSi9 extends TarjetaSi implements Serializable {

	public TarjetaSi9() {
		super.setaSiCard(new byte[4]);
		super.setaDatos(new byte[256]);
		establecerBloquesParaLeer(false, -1);
		resetearFichajes();
	}

	@Override
	public void establecerBloquesParaLeer(boolean incremental, int solicitar) {
		
		// Punch records start at 56, so 18 four-byte records end at byte 127, inside the first
		// half of the buffer. Incremental reading of up to 18 punches therefore asks only for
		// block 0, and anything larger asks for both blocks.
		if (!incremental)		super.setaBloques(new int[] {0,1});
		else if (solicitar <= 18)	super.setaBloques(new int[] {0});
		else						super.setaBloques(new int[] {0,1});
	}

	@Override
	public boolean procesarDatos() {
		boolean resultado = false;
		try {
			boolean valida = obtenerNumeroTarjeta() > 0;
			obtenerHoraLimpieza();
			obtenerHoraComprobacion();
			obtenerHoraSalida();
			obtenerHoraLlegada();
			// The times do not affect the result, which needs a positive card number and a
			// completed punch scan.
			resultado = obtenerFichajes() ? valida : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	@Override
	public int obtenerNumeroTarjeta() {
		int resultado = 0;
		try {
			// Bytes 25..27 give the card number big-endian; byte 24 is ignored.
			int alto = (super.getaDatos(25) & 0xFF) * 65536;
			int medio = (super.getaDatos(26) & 0xFF) * 256;
			int bajo = super.getaDatos(27) & 0xFF;
			resultado = alto + medio + bajo;
			super.setnSiCard(resultado);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	@Override
	public long obtenerHoraLimpieza() {
		long tiempo = 0;
		try {
			// Bit 0 of byte 8 is passed with bytes 10 and 11. A negative result is returned
			// without replacing the stored clear time.
			int am = super.getaDatos(8) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(10), super.getaDatos(11), am);
			if (tiempo >= 0)
				super.setnClearTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tiempo;
	}

	@Override
	public long obtenerHoraComprobacion() {
		long tiempo = 0;
		try {
			// Uses the same bytes 8, 10 and 11 as obtenerHoraLimpieza, so the check and clear
			// times get the same inputs.
			int am = super.getaDatos(8) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(10), super.getaDatos(11), am);
			if (tiempo >= 0)
				super.setnCheckTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tiempo;
	}

	@Override
	public long obtenerHoraSalida() {
		long tiempo = 0;
		try {
			int am = super.getaDatos(12) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(14), super.getaDatos(15), am);
			if (tiempo >= 0)
				super.setnStartTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// With bit 7 of byte 12 set, byte 13 becomes rounded milliseconds as fraction × 1000 /
			// 256: 192 gives 750. Without the bit, the value is 0.
			int marcaFraccion = super.getaDatos(12) & 0x80;
			int fraccion = super.getaDatos(13) & 0xFF;
			if (marcaFraccion > 0)
				super.setnSubSecStart((int) Math.round(fraccion * 1000.0 / 256.0));
			else 
				super.setnSubSecStart(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tiempo;
	}

	@Override
	public long obtenerHoraLlegada() {
		long tiempo = 0;
		try {
			int am = super.getaDatos(16) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(18), super.getaDatos(19), am);
			if (tiempo >= 0)
				super.setnFinishTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Follows the start-time fraction rule, using bit 7 of byte 16 and byte 17.
			int marcaFraccion = super.getaDatos(16) & 0x80;
			int fraccion = super.getaDatos(17) & 0xFF;
			if (marcaFraccion > 0)
				super.setnSubSecFinish((int) Math.round(fraccion * 1000.0 / 256.0));
			else 
				super.setnSubSecFinish(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tiempo;
	}

	@Override
	public int obtenerNumeroPicadas() {
		int resultado = 0;
		try {
			// Byte 22 gives the header count stored as nCounter. A later obtenerFichajes call
			// replaces it with the number of slots kept.
			resultado = super.getaDatos(22) & 0xFF;
			super.setnCounter(resultado);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}


	@Override
	public int obtenerNumeroPicadas(byte[] array) {
		int resultado = 0;
		try {
			// Reads from the supplied array instead of the card buffer. A null or short array
			// prints the exception and returns 0.
			resultado = array[22] & 0xFF;
			super.setnCounter(resultado);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	@Override
	public boolean obtenerFichajes() {

		boolean resultado = false;
		int contador = 0;

		try {

			for (int i = 0; i < 50; i++){
				// Slot i starts at 56 + 4i, and slot 49 ends at byte 255, so the 50 slots fill the
				// rest of the buffer.
				int posicion = 56 + i * 4;
				byte puntoH = super.getaDatos(posicion);
				byte puntoL = super.getaDatos(posicion+1);
				byte tiempoH = super.getaDatos(posicion+2);
				byte tiempoL = super.getaDatos(posicion+3);

				// Bit 6 of puntoH adds 256 and bit 7 adds 512 to puntoL. For example, 0xC0 and
				// 0x00 give 768. Bit 0 of puntoH is passed with the time bytes.
				int control = (puntoL & 0xFF) + 256 * ((puntoH & 0x40) >> 6) + 512 * ((puntoH & 0x80) >> 7);
				long tiempo = CalculosSportident.obtenerSegundosDesdeBytes(tiempoH, tiempoL,(puntoH & 0x1));

				// Slots whose second byte is 0xEE are empty and skipped, keeping stored punches
				// contiguous.
				if (puntoL != (byte) 0xEE) {
					super.setnPunchingRecords(control, contador);
					super.setnPunchingTime(tiempo, contador);
					contador++;
				}
			}
			super.setnCounter(contador);
			resultado = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}


	private void resetearFichajes(){

		int i = 0;
		try {
			for(i = 0; i < 50; i++)
				super.setaDatos((byte) 0xEE, 0x38 + i * 4 + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
