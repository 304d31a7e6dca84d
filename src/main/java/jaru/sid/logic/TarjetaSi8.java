/*
 * Reads a 256-byte card image into the TarjetaSi fields: the card number, the clear, check, start
 * and finish times, and up to 30 punches. Blocks 0 and 1 are always requested, whatever
 * incremental reading asks for. procesarDatos calls the decoders in order and ends with
 * obtenerFichajes, which stores the punches from offset 0x88 and sets nCounter to the number kept.
 * It returns true only if the card number is positive and that scan completes.
 */
package jaru.sid.logic;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TarjetaSi8 extends TarjetaSi implements Serializable {

	public TarjetaSi8() {
		super.setaSiCard(new byte[4]);
		super.setaDatos(new byte[256]);
		establecerBloquesParaLeer(false, -1);
	}

	@Override
	public void establecerBloquesParaLeer(boolean incremental, int solicitar) {
		// Both parameters are ignored; every read asks for blocks 0 and 1.
		int []aBloques = { 0,1 };
		super.setaBloques(aBloques);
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
			// The times are only stored. The result needs both a positive card number and a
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
			// Card number is bytes 25..27 big-endian; byte 24 is not used.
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
			// Bit 0 of byte 8 goes with bytes 10 and 11 into the conversion. A negative result is
			// returned but not stored.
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
			// Reads the same bytes 8, 10 and 11 as obtenerHoraLimpieza, so the check and clear
			// times come from identical inputs.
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
	public long obtenerHoraSalida(){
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
			// When bit 7 of byte 12 is set, byte 13 is a 1/256 fraction turned into rounded
			// milliseconds: 128 gives 500. Otherwise it is set to 0.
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
			// Uses the same fraction rule as the start time, with the flag in bit 7 of byte 16 and
			// the fraction in byte 17.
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
	public int obtenerNumeroPicadas(){
		int resultado = 0;
		try {
			// The header count comes from byte 22 and is stored as nCounter. obtenerFichajes sets
			// nCounter again from the slots it actually keeps.
			resultado = super.getaDatos(22) & 0xFF;
			super.setnCounter(resultado);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}
	
	@Override
	public int obtenerNumeroPicadas(byte[] datos){
		int resultado = 0;
		try {
			// Reads the caller's array instead of the card buffer. A null or short array prints
			// the exception and returns 0.
			resultado = datos[22] & 0xFF;
			super.setnCounter(resultado);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	@Override
	public boolean obtenerFichajes() {
		boolean resultado = false;
		int nVeces = 30;
		int nBufferFoundSi8;

		nBufferFoundSi8 = 0;
		try {
			for ( int i = 0; i < nVeces; i ++ ) {
				long nTiempo;
				int nControl;
				int posicion;

				// Slot i starts at 0x88 + 4i, so the 30 slots run from 136 to 255, the end of the
				// buffer.
				posicion = 4 * i + 0x88;
				byte puntoH = super.getaDatos(posicion);
				byte puntoL = super.getaDatos(posicion+1);
				byte tiempoH = super.getaDatos(posicion+2);
				byte tiempoL = super.getaDatos(posicion+3);

				// Bits 6 and 7 of puntoH add 256 and 512 to puntoL. For example, 0x80 with 0x02
				// gives 514. Bit 0 of puntoH is passed with the time bytes.
				nControl = (puntoL & 0xFF) + 256 * ((puntoH & 0x40) >> 6) + 512 * ((puntoH & 0x80) >> 7);
				nTiempo = CalculosSportident.obtenerSegundosDesdeBytes(tiempoH, tiempoL,(puntoH & 0x1));

				// A second byte of 0xEE marks an unused slot, which is not counted.
				if (puntoL != (byte) 0xEE) {
					super.setnPunchingRecords(nControl, nBufferFoundSi8);
					super.setnPunchingTime(nTiempo, nBufferFoundSi8);
					nBufferFoundSi8 = nBufferFoundSi8 + 1;
				}
			}


			// The number of non-empty slots kept replaces any count read from the header.
			super.setnCounter(nBufferFoundSi8);
			resultado = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultado;
	}

}
