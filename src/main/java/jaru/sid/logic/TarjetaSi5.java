package jaru.sid.logic;

import java.io.Serializable;

/**
 * Funcionalidad específica sobre el tratamiento de los datos leidos de una tarjeta si5.
 */
public class TarjetaSi5 extends TarjetaSi implements Serializable {
	
	/** Hora de inicio del día en segundos; los tiempos anteriores se desplazan 12 horas. */
	private long nTIni = 0;

	/** Array de indices para desplazamiento de lectura de registros en tabla de pasada por control. */ 
	private int[] aInd = new int[] { 0x21, 0x31, 0x41, 0x51, 0x61, 0x71 };
	
	// ----------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public TarjetaSi5() {
		// Card layout as used here: a 4-byte aSiCard, a single block of 128 data bytes, and
		// offsets that are absolute positions within that block.
		super();
		
		nTIni = 0;
		
		// tamaño del array de inicio de byte donde se guarda el sistema de validación de tarjeta para leerlo con el protocolo sin conexion a usb de sportident
		super.setaSiCard(new byte[4]);						
		// array de datos de 128 bytes leidos de la tarjeta
		super.setaDatos(new byte[128]); 
		
		this.establecerBloquesParaLeer(false, -1);		
		
	}

	public long getnTIni() {		
		return nTIni;
	}

	public void setnTIni(long nTIni) {
		this.nTIni = nTIni;
	}

	// FUNCTIONS  ---------------------------------------------------
	
	/**
	 * Si5 tiene un único bloque de datos para leer.
	 */
	public void establecerBloquesParaLeer(boolean extendedMode, int versionModelo) {			
		super.setaBloques(new int[] { 0 });
	}
	
	/**
	 * Define los procesos de calculo necesarios para extraer la información leida en la tarjeta.
	 */
	public boolean procesarDatos() {
			
		boolean exito = false;
		boolean tarjetaOk = false;
		
		try {
			// TARJETA
			tarjetaOk = this.obtenerNumeroTarjeta() > 0;					
			
			// INFORMACION BASICA
			this.obtenerHoraLimpieza();
			this.obtenerHoraComprobacion();
			this.obtenerHoraSalida();
			this.obtenerHoraLlegada();
			
			// INFORMACION DETALLADA
			boolean fichado = this.obtenerFichajes();			
			if (fichado) exito = tarjetaOk;
						
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return exito;
	}	
	
	/**
	 * Obtiene el número de tarjeta y lo guarda en su atributo correspondiente de la clase.
	 */
	public int obtenerNumeroTarjeta() {
		
		int numero = 0;
		
		try {					
			
			// The card number is a big-endian 16-bit value from 0x11..0x12. If 0x1C is > 1, 100000
			// times that byte is added. For example, bytes 0x30,0x39 with 0x1C=4 give
			// 12345+400000=412345.
			int byte1 = (super.getaDatos(0x11)  & 0xff);
			int byte2 = (super.getaDatos(0x12)  & 0xff);
			int byte3Extended = (super.getaDatos(0x1C) & 0xff); // extended id
			
			numero = byte1*256 + byte2;
			// número extendido: se suma el byte extendido por 100000
			if (byte3Extended > 1) {
				byte3Extended = byte3Extended * 100000;
				numero = numero + byte3Extended;
			}
			
			super.setnSiCard(numero);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return numero;
	}
	
	/**
	 * Obtiene la hora de limpieza desde el inicio del día y la guarda en su atributo correspondiente de la clase.
	 */
	public long obtenerHoraLimpieza() {
		
		long tiempo = 0;			
		
		try {
			
			// Leemos tiempo completo
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(0x19), super.getaDatos(0x1A), 0);
			
			if (tiempo >= 0) {			
				
				// Times read on the 12 h scale that fall before nTIni move to the afternoon. For
				// example, with nTIni=36000 (10:00), a read of 3600 becomes 46800 (13:00). With
				// nTIni 0 nothing is shifted.
				if (tiempo < this.nTIni) { // desfase am/pm: sumar 12 horas
					tiempo += 60 * 60 * 12;
				}
				
				super.setnClearTime(tiempo);				
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;
	}
	
	/**
	 * Obtiene la hora de comprobación desde el inicio del día y la guarda en su atributo correspondiente de la clase.
	 */
	public long obtenerHoraComprobacion() {
		
		long tiempo = 0;			
		
		try {
			
			// Leemos tiempo completo
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(0x19), super.getaDatos(0x1A), 0);
			
			if (tiempo >= 0) {
				
				if (tiempo < this.nTIni) { // desfase am/pm: sumar 12 horas
					tiempo += 60 * 60 * 12;
				}
				
				super.setnCheckTime(tiempo);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;
	}
	
	/**
	 * Obtiene la hora de salida desde el inicio del día y la guarda en su atributo correspondiente de la clase.
	 */
	public long obtenerHoraSalida() {
		
		long tiempo = 0;			
		
		try {
			
			// Leemos tiempo completo
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(0x13), super.getaDatos(0x14), 0);
			
			if (tiempo >= 0){
				
				if (tiempo < this.nTIni) { // desfase am/pm: sumar 12 horas
					tiempo += 60 * 60 * 12;
				}
				
				super.setnStartTime(tiempo);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
				
		// La SI5 guarda segundos enteros: no hay fracción de segundo que leer
		super.setnSubSecStart(0);
		
		return tiempo;
	}	
	
	/**
	 * Obtiene la hora de llegada desde el inicio del día y la guarda en su atributo correspondiente de la clase.
	 */
	public long obtenerHoraLlegada() {
		
		long tiempo = 0;			
		
		try {
			
			// Leemos tiempo completo
			tiempo = CalculosSportident.obtenerSegundosDesdeBytes(super.getaDatos(0x15), super.getaDatos(0x16), 0);
			
			if (tiempo >= 0) {
				
				if (tiempo < this.nTIni) { // desfase am/pm: sumar 12 horas
					tiempo += 60 * 60 * 12;
				}
				
				super.setnFinishTime(tiempo);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// La SI5 guarda segundos enteros: no hay fracción de segundo que leer
		super.setnSubSecFinish(0);
		
		return tiempo;
	}
	
	/**
	 * Obtiene el número de controles pasados registrados en la tabla y lo guarda en su atributo correspondiente de la clase.
	 * @return
	 */
	public int obtenerNumeroPicadas() {
		
		int numero;
		
		try {
										
			// The count byte at 0x17 minus one. A raw 0 gives -1.
			numero = (super.getaDatos(0x17) & 0xff) - 1;
			
			super.setnCounter(numero);
			
		} catch(Exception ex) {
			ex.printStackTrace();
			numero = 0;
		}
		
		return  numero;
	}
	
	/**
	 * Obtiene el número de controles pasados registrados en la tabla y lo guarda en su atributo correspondiente de la clase.
	 * @return
	 */
	public int obtenerNumeroPicadas(byte[] datos) {
		
		int numero;
		
		try {										
			numero = (datos[0x17] & 0xff) - 1;			
			super.setnCounter(numero);
			
		} catch(Exception ex) {
			ex.printStackTrace();
			numero = 0;
		}		
		return  numero;
	}
	
	/**
	 * Obtiene los fichajes de la tabla de números de control y los tiempos de estos y se guarda en su atributo correspondiente de la clase.	
	 * @return
	 */
	public boolean obtenerFichajes() {
		
		boolean exito = false;
		int contador;
		
		try {
			
			super.setnCounter((super.getaDatos(0x17) & 0xff) - 1);
			
			// bloque 1: estaciones de control (0xEE indica posición vacía)
			contador = 0;
			// Reads 5 station codes at offsets 0x20, 0x30 … 0x70 and skips 0xEE markers. The
			// non-empty ones are packed consecutively from slot 0.
			for (int x=0x20; x <= 0x70; x += 16) {
				byte code = super.getaDatos(x);
				if (code != (byte) 0xEE) {					
					super.setnControlStation(code & 0xFF, contador);
					contador++;
				}
			}	
						
			// bloque 2: registros de paso (control y tiempo) según el array de indices
			contador = 0;
	        
			// 6 rows × 5 triples (code, time high, time low) give 30 punch slots. Row d starts at
			// aInd[d], and the triples sit at +0, +3 … +12. For example, slot 7 reads code 0x34
			// and time 0x35..0x36.
			for(int d=0;d<this.aInd.length;d++) {
				for(int h=0;h<=12;h += 3) {
					byte code = super.getaDatos(this.aInd[d] + h);
		            byte hByte = super.getaDatos(this.aInd[d]+h+1);
		            byte lByte = super.getaDatos(this.aInd[d]+h+2);
		            
					int control = code & 0x00FF;
					// Leemos tiempo completo
					long tiempo = CalculosSportident.obtenerSegundosDesdeBytes(hByte, lByte, 0); // en tipo 12h
					if (tiempo >= 0) {
						
						if (tiempo < this.nTIni) { // desfase am/pm: sumar 12 horas
							tiempo += 60 * 60 * 12;
						}						
						
						// The control number is stored only when the time is >= 0. The time is
						// stored for every slot, so a failed time keeps record 0, or whatever was
						// there before, next to a negative time.
						super.setnPunchingRecords(control, contador);												
					}
					super.setnPunchingTime(tiempo, contador);
					contador++;	
				}
			}
			
			exito = true;
			
		} catch(Exception ex) {			
			ex.printStackTrace();
		}
		
		return  exito;
	}
		
	/**
	 * Suma 12 horas a los tiempos leidos que son anteriores a la hora de inicio del día (desfase am/pm).
	 * @return siempre false
	 */
	public boolean sumar12HorasPorDesfaseAmPm() {
		
		boolean exito = false;
		long nTiempo = 0;
		
		try {
			
			// This applies only when nTIni > 0. Each field is shifted only if it is still below
			// nTIni, so values that readers already shifted are not shifted twice. Start needs > 0
			// while the others accept 0. Punches are limited to the first nCounter slots, and a
			// negative nCounter skips them all.
			if (this.nTIni > 0) {
				
				nTiempo = super.getnClearTime();
				
				if (nTiempo >= 0) { 
					if (nTiempo < this.nTIni) {
						nTiempo += 60 * 60 * 12;
						super.setnClearTime(nTiempo);
					}
				}
				
				nTiempo = super.getnCheckTime();
				if (nTiempo >= 0) { 
					if (nTiempo < this.nTIni) {
						nTiempo += 60 * 60 * 12;
						super.setnCheckTime(nTiempo);
					}
				}
				
				nTiempo = super.getnStartTime();
				if (nTiempo > 0) { 
					if (nTiempo < this.nTIni) {
						nTiempo += 60 * 60 * 12;
						super.setnStartTime(nTiempo);
					}
				}
				
				nTiempo = super.getnFinishTime();
				if (nTiempo >= 0) { 
					if (nTiempo < this.nTIni) {
						nTiempo += 60 * 60 * 12;
						super.setnFinishTime(nTiempo);
					}
				}
								
				for (int i=0; i < super.getnCounter(); i++ ) {
					nTiempo = super.getnPunchingTime(i);
					if (nTiempo >= 0) { 
						if (nTiempo < this.nTIni) {
							nTiempo += 60 * 60 * 12;
							super.setnPunchingTime(nTiempo, i);
						}	
					}
				}
			}
			
		} catch(Exception ex) {			
			ex.printStackTrace();
		}
		
		return  exito;
	}
}
