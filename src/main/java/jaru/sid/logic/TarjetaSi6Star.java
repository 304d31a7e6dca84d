/*
 * Turns a 1024-byte card buffer into the TarjetaSi fields: card number, four times, and the list
 * of punches. Construction allocates the buffers, chooses all eight blocks, and stamps 0xEE into
 * each punch slot so that unread slots are ignored. procesarDatos calls the decoders in order and
 * finishes with obtenerFichajes, whose count of kept records becomes nCounter. It reports true
 * only if the card number is above zero and that scan does not throw.
 */
package jaru.sid.logic;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TarjetaSi6Star extends TarjetaSi implements Serializable {

	public TarjetaSi6Star () {
		super.setaSiCard(new byte[4]);
		super.setaDatos(new byte[1024]);
		establecerBloquesParaLeer(false, -1);
		resetearFichajes();
	}

	@Override
	public void establecerBloquesParaLeer(boolean incremental, int solicitar) {
		// Without incremental reading, indices 0 to 7 are all chosen. With it, each step of 32
		// punches in solicitar adds one block: 6 and 7 before 2 to 5, following the scan order at
		// 768 and then 256. For example, solicitar 130 lands in the 160 branch and gives 0, 2, 3,
		// 4, 6 and 7.
		if (!incremental)
			super.setaBloques(new int[] {0,1,2,3,4,5,6,7});
		else if (solicitar <= 32)
			super.setaBloques(new int[] {0,6});
		else if (solicitar <= 64)
			super.setaBloques(new int[] {0,6,7});
		else if (solicitar <= 96)
			super.setaBloques(new int[] {0,2,6,7});
		else if (solicitar <= 128)
			super.setaBloques(new int[] {0,2,3,6,7});
		else if (solicitar <= 160)
			super.setaBloques(new int[] {0,2,3,4,6,7});
		else
			super.setaBloques(new int[] {0,2,3,4,5,6,7});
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
			// A failed punch scan gives false even for a valid card number. The times do not
			// affect the result.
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
			// Bytes 11..13 form the number big-endian; byte 10 is ignored.
			int alto = (super.getaDatos(11) & 0xFF) * 65536;
			int medio = (super.getaDatos(12) & 0xFF) * 256;
			int bajo = super.getaDatos(13) & 0xFF;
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
			// Bit 0 of byte 32 is passed with bytes 34 and 35. The clear time is only stored when
			// the result is not negative.
			int am = super.getaDatos(32) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(34), super.getaDatos(35), am);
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
			int am = super.getaDatos(28) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(30), super.getaDatos(31), am);
			if (tiempo >= 0)
				super.setnCheckTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tiempo;
	}
	
	@Override
	public long obtenerHoraSalida(){
		long tiempo = 0;
		try {
			int am = super.getaDatos(24) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(26), super.getaDatos(27), am);
			if (tiempo >= 0)
				super.setnStartTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If bit 7 of byte 24 is set, byte 25 gives milliseconds as fraction × 1000 / 256,
			// rounded: 64 gives 250. Otherwise the stored value is set to 0.
			int marcaFraccion = super.getaDatos(24) & 0x80;
			int fraccion = super.getaDatos(25) & 0xFF;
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
			int am = super.getaDatos(20) & 0x1;
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(22), super.getaDatos(23), am);
			if (tiempo >= 0)
				super.setnFinishTime(tiempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Uses the start-time fraction rule, reading the flag from bit 7 of byte 20 and the
			// fraction from byte 21.
			int marcaFraccion = super.getaDatos(20) & 0x80;
			int fraccion = super.getaDatos(21) & 0xFF;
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
	public int obtenerNumeroPicadas(){
		int resultado = 0;
		try {
			resultado = super.getaDatos(18) & 0xFF;
			super.setnCounter(resultado);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}
	
	@Override
	public int obtenerNumeroPicadas(byte[] array){
		int resultado = 0;
		try {
			resultado = array[18] & 0xFF;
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
			// The 64 slots at 768 are scanned before the 128 at 256, so stored punch indices
			// follow that order without gaps.
			for (int i = 0; i < 64; i++){
				contador = extraerDatos(768, i, contador);
			}

			for (int i = 0; i < 128; i++){
				contador = extraerDatos(256, i, contador);
			}

			super.setnCounter(contador);
			resultado = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	private int extraerDatos(int inicio, int registro, int contador){

		// Slot registro begins at inicio + 4 × registro; slot 10 from 256 begins at 296.
		int posicion = inicio + registro * 4;
		byte puntoH = super.getaDatos(posicion);
		byte puntoL = super.getaDatos(posicion+1);
		byte tiempoH = super.getaDatos(posicion+2);
		byte tiempoL = super.getaDatos(posicion+3);

		// The control is puntoL plus 256 for bit 6 and 512 for bit 7 of puntoH. For example, 0x40
		// with 0x1F gives 31 + 256 = 287.
		int control = (puntoL & 0xFF) + 256 * ((puntoH & 0x40) >> 6) + 512 * ((puntoH & 0x80) >> 7);
		long tiempo = CalculosSportident.obtenerSegundosDesdeBytes(tiempoH, tiempoL,(puntoH & 0x1));

		// Records whose second byte is 0xEE are treated as empty and do not advance the counter.
		if (puntoL != (byte) 0xEE) {
			super.setnPunchingRecords(control, contador);
			super.setnPunchingTime(tiempo, contador);
			contador++;
		}
		return contador;
	}

	private void resetearFichajes(){

		int i = 0;
		try {
			for(i = 0; i < 64; i++)
				super.setaDatos((byte) 0xEE, 0x300 + i * 4 + 1);

			for(i = 0; i < 128; i++)
				super.setaDatos((byte) 0xEE, 0x100 + i * 4 + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
