package jaru.sid.logic;

import java.io.Serializable;

/**
 * Card with a 256-byte buffer and 20 punch records starting at offset 176.
 */
public class TarjetaSipCard extends TarjetaSi implements Serializable {

	/**
	 * Constructor.
	 */
	public TarjetaSipCard() {
		// Four bytes are reserved for the card number and 256 for the data. Punch slots are not
		// reset here, so a zeroed slot is read as a punch with code 0.
		super.setaSiCard(new byte[4]);
		super.setaDatos(new byte[256]);
		establecerBloquesParaLeer(false, -1);
	}
	
	/**
	 * Permite indicar que bloques se deberan considerar en la lectura de la tarjeta.
	 * @param soloDatos indica si deben considerarse los datos, sin incluir las cabeceras.
	 * @param numeroBytes indica cuantos bytes se deberan leer.
	 */
	public void establecerBloquesParaLeer(boolean soloDatos, int numeroBytes) {
		// Both parameters are ignored; blocks 0 and 1 are always read.
		super.setaBloques(new int[] {0, 1});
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
			boolean hayTarjeta = (obtenerNumeroTarjeta() > 0);
			obtenerHoraLimpieza();
			obtenerHoraComprobacion();
			obtenerHoraSalida();
			obtenerHoraLlegada();
			// The punches are always read, and the result is true only if that read works and the
			// card number is positive.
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
			// The byte at 24 does not count toward the number.
			int alto = getaDatos(25) & 0xFF;
			int medio = getaDatos(26) & 0xFF;
			int bajo = getaDatos(27) & 0xFF;
			// For example, bytes 0x00, 0x01, 0x2C at 25 to 27 give 256 + 44 = 300.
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
			// The same offsets as the clear time are used, so both times always match.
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
			// A negative time is not stored, so the earlier start time stays.
			if (tiempoSegundos >= 0) super.setnStartTime(tiempoSegundos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		try {
			int FF = getaDatos(12) & 0x80;
			int fs = getaDatos(13) & 0xFF;
			// Byte 13 counts only when bit 7 is set; for example 64/256 becomes 250 ms.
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
			// This overwrites the counter set by obtenerFichajes with the header value.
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
			for (int record = 0; record < 20; record++) {
				/**
				 * Records take 4 bytes from offset 176; the last one ends at byte 255, the end of
				 * the buffer.
				 */
				int n = record * 4 + 176;
				byte b3 = getaDatos(n);
				byte b2 = getaDatos(n+1);
				byte b1 = getaDatos(n+2);
				byte b0 = getaDatos(n+3);
				int BD = b3 & 0x01;
				int numero = b2 & 0xFF;
				/**
				 * Bits 6 and 7 extend the code by 256 and 512, so codes reach at most 1023.
				 */
				numero += 256 * ((b3 & 0x40) >> 6) + 512 * ((b3 & 0x80) >> 7);
				long tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(b1, b0, BD);
				/**
				 * Slots whose code byte is 0xEE are dropped, and the others are packed from index
				 * 0.
				 */
				if (b2 != (byte)0xEE) {
					super.setnPunchingRecords(numero, contador);
					super.setnPunchingTime(tiempoSegundos, contador);
					contador++;
				}
			}
			// The counter holds only the packed punches that were stored.
			super.setnCounter(contador);
			correcto = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return correcto;
	}
}
