package jaru.sid.logic;

import java.io.Serializable;

/**
 * Clase para la tarjeta SItCard de Sportident.
 * La memoria de las tarjetas SITCards es de 256 bytes.
 */
public class TarjetaSitCard extends TarjetaSi implements Serializable {

	/**
	 * Constructor.
	 */
	public TarjetaSitCard() {
		// The data buffer is 256 bytes; the 25 records of 8 bytes from offset 56 end at byte 255.
		super.setaSiCard(new byte[4]);
		super.setaDatos(new byte[256]);
		establecerBloquesParaLeer(false, -1);
		// The first byte of each record is marked empty before any read.
		resetearFichajes();
	}
	
	/**
	 * Permite indicar que bloques se deberan considerar en la lectura de la tarjeta.
	 * @param soloDatos indica si deben considerarse los datos, sin incluir las cabeceras.
	 * @param numeroBytes indica cuantos bytes se deberan leer.
	 */
	public void establecerBloquesParaLeer(boolean soloDatos, int numeroBytes) {
		if (soloDatos == false) {
			super.setaBloques(new int[] {0, 1});
		}
		else {
			// Up to 9 bytes fit in block 0; any more, or a negative count, also needs block 1.
			if (numeroBytes >= 0 && numeroBytes <= 9) super.setaBloques(new int[] {0});
			else super.setaBloques(new int[] {0, 1});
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
			boolean hayTarjeta = (obtenerNumeroTarjeta() > 0);
			obtenerHoraLimpieza();
			obtenerHoraComprobacion();
			obtenerHoraSalida();
			obtenerHoraLlegada();
			// The punches are read even when the card number is zero, so the stored punches
			// reflect this read.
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
			// The byte at 24 is not used in the number.
			int alto = getaDatos(25) & 0xFF;
			int medio = getaDatos(26) & 0xFF;
			int bajo = getaDatos(27) & 0xFF;
			// For example, 0x00, 0x10, 0x00 gives 4096.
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
            // The same bytes as the clear time are read, so the check time is always equal to it.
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
			if (tiempoSegundos >= 0) super.setnStartTime(tiempoSegundos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		try {
			int FF = getaDatos(12) & 0x80;
			int fs = getaDatos(13) & 0xFF;
			// Only when bit 7 is set is byte 13 a fraction in 1/256 of a second; for example 255
			// gives 996 ms.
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
			// This sets the counter from the header value, replacing the one obtenerFichajes
			// counted.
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
			for (int record = 0; record < 25; record++) {
				/**
				 * Each record is 8 bytes starting at offset 56 (32 + 24).
				 */
				int n = record * 8 + 32 + 24;
				/**
				 * The flag bit passed to the time calculation comes from the fifth byte of the
				 * record.
				 */
				int BD = 1 & getaDatos(n + 4);
				byte b3 = getaDatos(n);
				int subEtiqueta = getaDatos(n + 1) & 0xFF;
				int b1 = getaDatos(n + 2) & 0xFF;
                int etiqueta = getaDatos(n + 3) & 0xFF;
                int FF = (etiqueta & 0x40) >> 6;
                int SS = (etiqueta & 0x80) >> 7;
				int numero = b3 & 0xFF;
				/**
				 * When every extra field is zero, the first byte alone is the code; otherwise the
				 * fields are packed as b3*262144 + sub*1024 + b1*4 + SS*2 + FF. For example 1, 0,
				 * 0, FF=1 gives 262145.
				 */
				if (subEtiqueta > 0 || b1 > 0 ||  FF > 0 || SS > 0) {
					numero = numero * 256 * 1024 + subEtiqueta * 1024 + b1 * 4 + SS * 2 + FF;
				}

                /**
                 * The time follows the flag byte, in bytes 5 and 6 of the record.
                 */
                long tiempoSegundos = CalculosSportident.obtenerSegundosDesdeBytes(getaDatos(n + 5), getaDatos(n + 6), BD);
				/**
				 * Here the empty mark is on the first byte of the record, not the second as on the
				 * other cards.
				 */
				if (b3 != (byte)0xEE) {
					super.setnPunchingRecords(numero, contador);
					super.setnPunchingTime(tiempoSegundos, contador);
					contador++;
				}
			}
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
			for (int record = 0; record < 25; record++) {
				int n = record * 8 + 32 + 24;
				/**
				 * This marks the first byte of each 8-byte record, the byte checked against 0xEE.
				 */
				super.setaDatos((byte)0xEE, n);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
