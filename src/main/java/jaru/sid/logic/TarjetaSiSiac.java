package jaru.sid.logic;

import java.io.Serializable;

/**
 * Clase para la tarjeta SIAC de Sportident.
 *
 */
public class TarjetaSiSiac extends TarjetaSi implements Serializable {

	/**
	 * Constructor.
	 */
	public TarjetaSiSiac() {
		// Four bytes are reserved for the card number; the data buffer holds 1024 bytes, enough
		// for the 128 punch records that start at offset 512.
		super.setaSiCard(new byte[4]);
		super.setaDatos(new byte[1024]);
		// Every block is selected at construction, so a fresh card is read in full until a caller
		// narrows the blocks.
		establecerBloquesParaLeer(false, -1);
		// Punch slots are marked empty from the start, so data that was never read is not reported
		// as punches.
		resetearFichajes();
	}
	
	/**
	 * Permite indicar que bloques se deberan considerar en la lectura de la tarjeta.
	 * @param soloDatos indica si deben considerarse los datos, sin incluir las cabeceras.
	 * @param numeroBytes indica cuantos bytes se deberan leer.
	 */
	public void establecerBloquesParaLeer(boolean soloDatos, int numeroBytes) {
		// A full read takes blocks 0 to 7; block 0 is always included because it holds the headers
		// the other methods read.
		if (soloDatos == false) super.setaBloques(new int[] {0, 1, 2, 3, 4, 5, 6, 7});
		else {
			// Each data block adds 32 bytes, so up to 32 bytes needs block 4 and 33 to 64 bytes
			// also needs block 5. Any value above 96, including a negative one, reaches the last
			// branch only if positive; -1 falls into the first branch.
			if (numeroBytes <= 32) super.setaBloques(new int[] {0, 4});
			else if (numeroBytes <= 64) super.setaBloques(new int[] {0, 4, 5});
			else if (numeroBytes <= 96) super.setaBloques(new int[] {0, 4, 5, 6});
			else super.setaBloques(new int[] {0, 4, 5, 6, 7});
		}
	}
	
	/**
	 * Procesa los datos de la tarjeta leidos almacenados en el array de bytes.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * A partir de los datos de la tarjeta almacenados en el array de bytes obtiene otros datos utiles y en distinto formato.
	 * @return true si el proceso fue correcto, false si ocurrio algun problema.
	 */
	public boolean procesarDatos() {
		boolean correcto = false;
		try {
			// The card number is read before the times, but it only decides the result once it is
			// combined with the punch result.
			boolean hayTarjeta = (obtenerNumeroTarjeta() > 0);
			obtenerHoraLimpieza();
			obtenerHoraComprobacion();
			obtenerHoraSalida();
			obtenerHoraLlegada();
			// The punches are always read, even when the card number is zero, so the punch arrays
			// and counter are refreshed anyway.
			hayTarjeta = (obtenerFichajes() && hayTarjeta);
			correcto = hayTarjeta;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return correcto;
	}
	
	/**
	 * Devuelve el numero de tarjeta que corresponde al valor almacenado en los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * El valor se almacena tambien en nSiCard.
	 * @return el numero de tarjeta o cero si hay algun problema.
	 */
	public int obtenerNumeroTarjeta() {
		int nSiCard = 0;
		try {
			// The byte at 24 is not used in the number; only the three following bytes build it.
			int alto = getaDatos(25) & 0xFF;
			int medio = getaDatos(26) & 0xFF;
			int bajo = getaDatos(27) & 0xFF;
			// The bytes at 25, 26 and 27 weigh 65536, 256 and 1; for example 0x01, 0x02, 0x03 give
			// 65536 + 512 + 3 = 66051.
			nSiCard = bajo + 65536 * alto + 256 * medio;
			super.setnSiCard(nSiCard);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return nSiCard;
	}
	
	/**
	 * Devuelve la hora en segundos desde la medianoche almacenada en el tiempo de limpieza de los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * El valor se almacena tambien en nClearTime.
	 * @return hora de limpieza en segundos desde la medianoche o menos uno si hay algun problema.
	 */
	public long obtenerHoraLimpieza() {
		int BD = 0;
		long tiempoSegundos = 0;
		try {
			// The lowest bit of the flag byte is passed on with the two time bytes.
			BD = getaDatos(8) & 0x01;
			tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(getaDatos(10), getaDatos(11), BD);
			if (tiempoSegundos >= 0) super.setnClearTime(tiempoSegundos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return tiempoSegundos;
	}
	
	/**
	 * Devuelve la hora en segundos desde la medianoche almacenada en el tiempo de comprobacion de los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * El valor se almacena tambien en nCheckTime.
	 * @return hora de comprobacion en segundos desde la medianoche o menos uno si hay algun problema.
	 */
	public long obtenerHoraComprobacion() {
		int BD = 0;
		long tiempoSegundos = 0;
		try {
			BD = getaDatos(8) & 0x01;
			// The clear time is read from the same offsets, so the check time always comes out
			// equal to it.
			tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(getaDatos(10), getaDatos(11), BD);
			if (tiempoSegundos >= 0) super.setnCheckTime(tiempoSegundos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return tiempoSegundos;
	}
	
	/**
	 * Devuelve la hora en segundos desde la medianoche almacenada en el tiempo de salida de los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * El valor se almacena tambien en nStartTime y el de la fraccion de segundo en nSubSecStart.
	 * @return hora de salida en segundos desde la medianoche o menos uno si hay algun problema.
	 */
	public long obtenerHoraSalida() {
		int BD = 0;
		long tiempoSegundos = 0;
		try {
			BD = getaDatos(12) & 0x01;
			tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(getaDatos(14), getaDatos(15), BD);
			// Negative results are not stored, so an unreadable time leaves the earlier value in
			// place.
			if (tiempoSegundos >= 0) super.setnStartTime(tiempoSegundos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		try {
			int FF = getaDatos(12) & 0x80;
			int fs = getaDatos(13) & 0xFF;
			// Bit 7 of the flag byte tells whether byte 13 holds a fraction in 1/256 of a second;
			// for example 128 becomes round(128000 / 256) = 500 ms.
			if (FF > 0) super.setnSubSecStart((int)(Math.round(1000 * fs / 256.0)));
			else super.setnSubSecStart(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return tiempoSegundos;
	}
	
	/**
	 * Devuelve la hora en segundos desde la medianoche almacenada en el tiempo de llegada de los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * El valor se almacena tambien en nFinishTime y el de la fraccion de segundo en nSubSecFinish.
	 * @return hora de llegada en segundos desde la medianoche o menos uno si hay algun problema.
	 */
	public long obtenerHoraLlegada() {
		int BD = 0;
		long tiempoSegundos = 0;
		try {
			BD = getaDatos(16) & 0x01;
			tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(getaDatos(18), getaDatos(19), BD);
			if (tiempoSegundos >= 0) super.setnFinishTime(tiempoSegundos);
		}
		catch (Exception e) {
			e.printStackTrace();	
		}
		try {
			int FF = getaDatos(16) & 0x80;
			int fs = getaDatos(17) & 0xFF;
			if (FF > 0) super.setnSubSecFinish((int)(Math.round(1000 * fs / 256.0)));
			else super.setnSubSecFinish(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
		return tiempoSegundos;
	}
	
	/**
	 * Devuelve el numero de picadas almacenadas en los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * @return numero de picadas o cero si hay algun problema.
	 */
	public int obtenerNumeroPicadas() {
		int numeroPicadas = 0;
		try {
			numeroPicadas = getaDatos(22) & 0xff;
			// This overwrites the counter that obtenerFichajes sets from the slots it found.
			super.setnCounter(numeroPicadas);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		return numeroPicadas;
	}
	
	/**
	 * Devuelve el numero de picadas almacenadas en las cabeceras de la tarjeta.
	 * @return numero de picadas o cero si hay algun problema.
	 */
	public int obtenerNumeroPicadas(byte[] aDatos) {
		int numeroPicadas = 0;
		try {
			numeroPicadas = aDatos[22] & 0xff;
			super.setnCounter(numeroPicadas);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		return numeroPicadas;
	}
	
	/**
	 * Devuelve los fichajes almacenados en los datos leidos de la tarjeta.
	 * Cada vez que se escanea la tarjeta se debe invocar a la funcion obtenerDatos() antes que esta para transferir los datos.
	 * Los valores se almacenan tambien en los arrays nPunchingRecords y nPunchingTime.
	 * @return true si la operacion fue correcta y false en caso contrario.
	 */
	public boolean obtenerFichajes() {
		boolean correcto = false;
		try {
			int contador = 0;
			for (int record = 0; record < 128; record++) {
				/**
				 * Each record is 4 bytes from offset 512, so record 127 ends at byte 1023, the
				 * last byte of the buffer.
				 */
				int n = record * 4 + 512;
				byte b3 = getaDatos(n);
				byte b2 = getaDatos(n+1);
				byte b1 = getaDatos(n+2);
				byte b0 = getaDatos(n+3);
				int BD = b3 & 0x01;
				int numero = b2 & 0xFF;
				/**
				 * Bits 6 and 7 of the first byte add 256 and 512 to the station code; for example
				 * 0x40 with code 31 gives 287.
				 */
				numero += 256 * ((b3 & 0x40) >> 6) + 512 * ((b3 & 0x80) >> 7);
				long tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(b1, b0, BD);
				/**
				 * A code byte of 0xEE marks an empty slot; it is skipped and the following punches
				 * move down, so their indexes stay contiguous.
				 */
				if (b2 != (byte)0xEE) {
					super.setnPunchingRecords(numero, contador);
					super.setnPunchingTime(tiempoSegundos, contador);
					contador++;
				}
			}
			// The counter is the number of slots that are not empty, not the header count at
			// offset 22.
			super.setnCounter(contador);
			correcto = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return correcto;
	}
	
	/**
	 * Resetea los fichajes almacenados en el array de bytes.
	 */
	private void resetearFichajes() {
		try {
			for (int record = 0; record < 128; record++) {
				/**
				 * The +1 points at the code byte of each record, the one obtenerFichajes checks
				 * against 0xEE.
				 */
				int n = record * 4 + 512 + 1;
				super.setaDatos((byte)0xEE, n);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
