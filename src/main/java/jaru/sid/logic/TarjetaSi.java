package jaru.sid.logic;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

/**
 * Funcionalidades comunes y genéricas de la información leida de una tarjeta de sportident.
 */
public abstract class TarjetaSi implements Serializable{
	
	/** Constante asignada al separador de retorno de carro. */
	private final static String newLine = "\n";	
	
	/** Constante asignada al tamaño máximo de la tabla de control de picadas en tarjeta. */
	protected final int MAX_CONTROLES = 256;
	
	/** Versión de la tarjeta. */
	private String cVersion;
	/** Array de bytes de lectura inicial de tarjeta con el protocolo sin conexión por USB. */
	private byte[] aSiCard;
	
	private byte[] aDatos;
	private int nBlocks;
	
	private int nSiCard;
	private int nSecurity;
	private int nStartNumber;
	private long nStartTime;
	private long nFinishTime;
	private int nSubSecStart;
	private int nSubSecFinish;
	private long nClearTime;
	private long nCheckTime;
	private int nCounter;
	private int nCardNumberSeries;
	private int nCheckSum;
	private int[] aControlStation;
	private long[] aPunchingTime;
	private int[] aPunchingRecords;
	private int[] aBloques;
	
	public TarjetaSi() {		

		cVersion = null;
		aSiCard = null;
		aDatos = null;
		nBlocks = 0;
		nSiCard = -1;
		nSecurity = -1;
		nStartNumber = -1;
		nStartTime = -1;
		nFinishTime = -1;
		nSubSecStart = -1;
		nSubSecFinish = -1;
		nClearTime = -1;
		nCheckTime = -1;
		nCounter = -1;
		nCardNumberSeries = -1;
		nCheckSum = -1;
		// The three control/punch tables are allocated with a fixed size and filled with 0. A 0
		// entry is skipped as empty by the dump and never matches a search, because every search
		// rejects control <= 0.
		aControlStation = new int[MAX_CONTROLES];
		aPunchingTime = new long[MAX_CONTROLES];
		aPunchingRecords = new int[MAX_CONTROLES];
		aBloques = null;
		
	}

	public String getcVersion() {
		return cVersion;
	}
	public void setcVersion(String cVersion) {
		this.cVersion = cVersion;
	}
	public byte[] getaSiCard() {
		return aSiCard;
	}
	public void setaSiCard(byte[] aSiCard) {
		this.aSiCard = aSiCard;
	}

	public byte[] getaDatos() {
		return aDatos;
	}

	public void setaDatos(byte[] aDatos) {
		this.aDatos = aDatos;
	}
	
	/**
	 * Obtiene el byte de un determinado indice.
	 * @param indice
	 * @return
	 */
	public byte getaDatos(int indice) {
		// There is no bounds check. An index beyond the array given to setaDatos throws
		// ArrayIndexOutOfBoundsException, and the subclass readers rely on their own try/catch for
		// that.
		return aDatos[indice];
	}
	/**
	 * Establece los datos de un determinado indice.
	 * @param valor
	 * @param indice
	 */
	public void setaDatos(byte valor, int indice) {
		this.aDatos[indice] = valor;
	}	

	public int getnBlocks() {
		return nBlocks;
	}

	public void setnBlocks(int nBlocks) {
		this.nBlocks = nBlocks;
	}

	public int getnSiCard() {
		return nSiCard;
	}

	public void setnSiCard(int nSiCard) {
		this.nSiCard = nSiCard;
	}

	public int getnSecurity() {
		return nSecurity;
	}

	public void setnSecurity(int nSecurity) {
		this.nSecurity = nSecurity;
	}

	public int getnStartNumber() {
		return nStartNumber;
	}

	public void setnStartNumber(int nStartNumber) {
		this.nStartNumber = nStartNumber;
	}

	public long getnStartTime() {
		return nStartTime;
	}

	public void setnStartTime(long nStartTime) {
		this.nStartTime = nStartTime;
	}

	public long getnFinishTime() {
		return nFinishTime;
	}

	public void setnFinishTime(long nFinishTime) {
		this.nFinishTime = nFinishTime;
	}

	public int getnSubSecStart() {
		return nSubSecStart;
	}

	public void setnSubSecStart(int nSubSecStart) {
		this.nSubSecStart = nSubSecStart;
	}

	public int getnSubSecFinish() {
		return nSubSecFinish;
	}

	public void setnSubSecFinish(int nSubSecFinish) {
		this.nSubSecFinish = nSubSecFinish;
	}

	public long getnClearTime() {
		return nClearTime;
	}

	public void setnClearTime(long nClearTime) {
		this.nClearTime = nClearTime;
	}

	public long getnCheckTime() {
		return nCheckTime;
	}

	public void setnCheckTime(long nCheckTime) {
		this.nCheckTime = nCheckTime;
	}

	public int getnCounter() {
		return nCounter;
	}

	public void setnCounter(int nCounter) {
		this.nCounter = nCounter;
	}

	public int getnCardNumberSeries() {
		return nCardNumberSeries;
	}

	public void setnCardNumberSeries(int nCardNumberSeries) {
		this.nCardNumberSeries = nCardNumberSeries;
	}

	public int getnCheckSum() {
		return nCheckSum;
	}

	public void setnCheckSum(int nCheckSum) {
		this.nCheckSum = nCheckSum;
	}

	public int[] getaControlStation() {
		return aControlStation;
	}

	public void setaControlStation(int[] aControlStation) {
		this.aControlStation = aControlStation;
	}
	
	/**
	 * Obtiene el número de control de un determinado indice del array.
	 * @param indice
	 * @return
	 */
	public int getnControlStation(int indice) {
		return aControlStation[indice];
	}
	
	/**
	 * Establece el número de control a un determinado indice del array.
	 * @param indice
	 * @param estacion
	 */
	public void setnControlStation(int estacion, int indice) {
		this.aControlStation[indice] = estacion;
	}
	
	/**
	 * Obtiene el array entero con los tiempos de picada desde el inicio del día (segundos).
	 * @return
	 */
	public long[] getaPunchingTime() {
		return aPunchingTime;
	}
	
	/**
	 * Recibe el array entero con los tiempos a guardar de paso por control.
	 * @param aPunchingTime
	 */
	public void setaPunchingTime(long[] aPunchingTime) {
		this.aPunchingTime = aPunchingTime;
	}
	
	/**
	 * Obtiene un tiempo de paso por control desde el inicio del día (segundos) de una determinada posición de pasos leido.
	 * @param indice 
	 * @return
	 */
	public long getnPunchingTime(int indice) {
		return aPunchingTime[indice];
	}
	
	/**
	 * Establece el piempo de paso en una determinada posición de paso por control del array de controles pasados leidos.
	 * @param tiempo
	 * @param indice
	 */
	public void setnPunchingTime(long tiempo, int indice) {
		this.aPunchingTime[indice] = tiempo;
	}
	
	/**
	 * Obtiene los números de control de todos los pasos leidos de la tabla en la tarjeta.
	 * @return
	 */
	public int[] getaPunchingRecords() {
		return aPunchingRecords;
	}
	
	/**
	 * Establece los números de control de todos los pasos leidos de la tabla en la tarjeta.
	 * @param aPunchingRecords
	 */
	public void setaPunchingRecords(int[] aPunchingRecords) {
		this.aPunchingRecords = aPunchingRecords;
	}
	
	/**
	 * Obtiene un número de control de paso desde su indice en el array
	 * @param indice
	 * @return
	 */
	public int getnPunchingRecords(int indice) {
		return aPunchingRecords[indice];
	}
	
	/**
	 * Establece un número de control en una determinada posicion del array
	 * @param control
	 * @param indice
	 */
	public void setnPunchingRecords(int control, int indice) {
		this.aPunchingRecords[indice] = control;
	}
	
	/**
	 * Controla que cantidad de bloques se pueden leer según modelo.
	 * @return the aBloques
	 */
	public int[] getaBloques() {
		return aBloques;
	}
	/**
	 * Establece que cantidad de bloques se pueden leer según modelo.
	 * @param aBloques
	 */
	public void setaBloques(int[] aBloques) {
		this.aBloques = aBloques;
	}
	
	// METODOS COMUNES RELACIONADOS CON TRATAMIENTO DE DATOS *****************
	
	/**
	 * Establece los bloques leidos dependiendo de la versión y la configuración.
	 * @param extendedMode
	 * @param versionModelo
	 */
	public abstract void establecerBloquesParaLeer(boolean extendedMode, int versionModelo);
	
	/**
	 * Define los procesos de calculo necesarios para extraer la información leida en la tarjeta.
	 * @return
	 */
	public abstract boolean procesarDatos();
	
	/**
	 * Obtiene el número de tarjeta y lo guarda en su atributo correspondiente de la clase.
	 * @return
	 */
	public abstract int obtenerNumeroTarjeta();
	
	/**
	 * Obtiene el número de tarjeta y lo guarda en su atributo correspondiente de la clase extrayendo los datos necesarios para ello desde el objeto pasado.
	 * @return
	 */
	public int obtenerNumeroTarjetaDesdeDatosSentencia() {
		// Sets nSiCard from the bytes in aSiCard, not from aDatos. aSiCard must therefore be
		// filled before this call.
		this.nSiCard = CalculosSportident.obtenerNumeroTarjetaDesdeDatosSentencia(this.getaSiCard());
		return this.nSiCard;
	}
	
	/**
	 * Obtiene la hora de limpieza y la guarda en su atributo correspondiente de la clase. Devuelve los segundos desde el inicio del día.
	 * @return
	 */
	public abstract long obtenerHoraLimpieza();
	
	/**
	 * Obtiene la hora de comprobación y la guarda en su atributo correspondiente de la clase. Devuelve los segundos desde el inicio del día.
	 * @return
	 */
	public abstract long obtenerHoraComprobacion();
	
	/**
	 * Obtiene la hora de salida y la guarda en su atributo correspondiente de la clase. Devuelve los segundos desde el inicio del día.
	 * @return
	 */
	public abstract long obtenerHoraSalida();
	
	/**
	 * Obtiene la hora de llegada y la guarda en su atributo correspondiente de la clase. Devuelve los segundos desde el inicio del día.
	 * @return
	 */
	public abstract long obtenerHoraLlegada();
	
	/**
	 * Obtiene el número de controles pasados registrados en la tabla y lo guarda en su atributo correspondiente de la clase.
	 * @return
	 */
	public abstract int obtenerNumeroPicadas();
	
	/**
	 * Obtiene el número de controles pasados registrados en la tabla y lo guarda en su atributo correspondiente de la clase.
	 * @return
	 */
	public abstract int obtenerNumeroPicadas(byte[] datos);
	
	/**
	 * Obtiene los fichajes de la tabla de números de control y los tiempos de estos y se guarda en su atributo correspondiente de la clase.	
	 * @return
	 */
	public abstract boolean obtenerFichajes();	
	
	/**
	 * Añade al fichero indicado una línea con el contenido básico leído de la tarjeta separado por ;
	 * @param pathCompleto
	 * @param dorsalPilotoAlternativo
	 */
	public void volcarContenidoBasicoAFichero(String pathCompleto, String dorsalPilotoAlternativo) {			
		
		// Appends one ';'-separated line: the alternative bib, the card number, the version, then
		// clear, check, start and finish times. A time <= 0 leaves an empty field, so the column
		// count stays fixed. After that come control/time pairs for every nonzero record.
		FileOutputStream fosFichero = null;
		Writer writerFichero = null;	
		String strEscribir = "";
		
		try {
			
			strEscribir = dorsalPilotoAlternativo+";"+this.getnSiCard();
			strEscribir+=";"+this.getcVersion();
			if (this.getnClearTime() > 0) strEscribir+=";"+CalculosSportident.formatearSegundosEnHora(this.getnClearTime(), 0);
			else strEscribir+=";";			
			if (this.getnCheckTime() > 0) strEscribir+=";"+CalculosSportident.formatearSegundosEnHora(this.getnCheckTime(), 0);
			else strEscribir+=";";
			if (this.getnStartTime() > 0) strEscribir+=";"+CalculosSportident.formatearSegundosEnHora(this.getnStartTime(), 0);
			else strEscribir+=";";
			if (this.getnFinishTime() > 0) strEscribir+=";"+CalculosSportident.formatearSegundosEnHora(this.getnFinishTime(), 0);
			else strEscribir+=";";
			// Only slots with a record > 0 are written, so the number of trailing pairs varies
			// from line to line. The time is taken from the same index in aPunchingTime.
			for (int i=0;i < this.getaPunchingRecords().length;i++) {			
				if (this.getaPunchingRecords()[i] > 0) {
					strEscribir+=";"+this.getaPunchingRecords()[i];
					strEscribir+=";"+CalculosSportident.formatearSegundosEnHora(this.getaPunchingTime()[i], 0);
				}
			}			
			strEscribir+=newLine;

			// The second argument true opens the file in append mode, so every call adds one line
			// to an existing file instead of replacing it.
			fosFichero = new FileOutputStream(pathCompleto, true);
			writerFichero = new OutputStreamWriter(fosFichero, "UTF8");		
			writerFichero.write(strEscribir);

			// The writer is closed here and may be closed again in catch and finally. Those repeat
			// closes are wrapped so their IOException is ignored. A write failure is dropped
			// silently and no line is written.
			writerFichero.close();

		} catch (IOException e1) {			
			if (writerFichero != null) {
				try {
					writerFichero.close();
				} catch(IOException e) {		
					
				}
			}			
			return;
		} finally {
			if (writerFichero != null) {
				try {
					writerFichero.close();
				} catch(IOException e) {		
					
				}
			}	
		}
	}
	
	/**
	 * Busca y obtiene el tiempo de paso por control de la tabla de números de tarjeta y tiempos a partir del número de control. Devuelve el tiempo desde el inicio del día.
	 * @param control
	 * @return
	 */
	public long buscarPasoPorControl(int control) {
		
		long tiempo = -1;
		boolean controlEncontrado = false;	
		int i = 0;
		
		// A control <= 0 returns -1 straight away, so an empty (0) slot can never be matched.
		if (control <= 0) return tiempo;
		
		try {

			// Returns the time of the first occurrence only. Later repeats of the same control are
			// ignored.
			while ((i < this.getaPunchingRecords().length) && controlEncontrado == false) {							
				if (this.getaPunchingRecords()[i] ==  control) {								
					tiempo = this.getaPunchingTime()[i]; 
					controlEncontrado = true;
				}
				i++;
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;	
	}	
	
	/**
	 * Busca y obtiene el tiempo de paso por control de la tabla de números de tarjeta y tiempos a partir del número de control y un índice inicial de búsqueda. Puede validar si hay otro control diferente al buscado antes del buscado.Devuelve el tiempo desde el inicio del día.
	 * @param control
	 * @param desdeIndice
	 * @return
	 */
	public long buscarPasoPorControlDesdeIndice(int control, int desdeIndice, int[] controlesIgnorar) {
		
		long tiempo = -1;
		boolean controlEncontrado = false;	
		int i = 0;
		
		if (control <= 0) return tiempo;
		// The scan starts at desdeIndice. A negative value causes an out-of-bounds exception,
		// which the catch below logs, and the method then returns -1.
		i = desdeIndice;
		
		try {

			while ((i < this.getaPunchingRecords().length) && controlEncontrado == false) {							
				if (this.getaPunchingRecords()[i] ==  control) {								
					tiempo = this.getaPunchingTime()[i]; 
					controlEncontrado = true;
				} else {
					// Reaching any positive control from controlesIgnorar before the target stops
					// the search with -1. For example, with records 31,40,32, searching for 32 and
					// ignoring {40} stops at 40. Zeros in controlesIgnorar are never treated as
					// stoppers.
					if (controlesIgnorar != null) {
						for (int j=0; j < controlesIgnorar.length;j++) {
							if (this.getaPunchingRecords()[i] ==  controlesIgnorar[j]) {
								if (controlesIgnorar[j] > 0) {
									controlEncontrado = true;
								}
							}
						}
					}
				}
				i++;
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;	
	}
	
	/**
	 * Busca y obtiene el tiempo de paso por control de meta final de la tabla de números de tarjeta y tiempos a partir del número de control y un índice inicial de búsqueda. Puede validar si hay otro control diferente al buscado antes del buscado.Devuelve el tiempo desde el inicio del día.
	 * @param control
	 * @param desdeIndice
	 * @param controlesIgnorar
	 * @return
	 */
	public long buscarUltimoPasoPorControlDesdeIndice(int control, int desdeIndice, int[] controlesIgnorar) {
		
		long tiempo = -1;
		boolean controlEncontrado = false;	
		int i = 0;
		
		if (control <= 0) return tiempo;
		i = desdeIndice;
		
		try {

			// Unlike buscarPasoPorControlDesdeIndice, a match does not end the loop. tiempo keeps
			// being overwritten, so the last occurrence before the end or before a stopper control
			// wins.
			while ((i < this.getaPunchingRecords().length) && controlEncontrado == false) {							
				if (this.getaPunchingRecords()[i] ==  control) {								
					tiempo = this.getaPunchingTime()[i];
				} else {
					if (controlesIgnorar != null) {
						for (int j=0; j < controlesIgnorar.length;j++) {
							if (this.getaPunchingRecords()[i] ==  controlesIgnorar[j]) {
								if (controlesIgnorar[j] > 0) {
									controlEncontrado = true;
								}
							}
						}
					}
				}
				i++;
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;	
	}
	
	/**
	 * Busca y obtiene el indice del número de control de la tabla de números de tarjeta desde su número de control y a partir de un indice de búsqueda.
	 * @param control
	 * @param desdeIndice
	 * @return indice del número de control en el array de control
	 */
	public int buscarIndicePasoPorControlDesdeIndice(int control, int desdeIndice) {
		
		int indice = -1;
		boolean controlEncontrado = false;	
		int i = 0;
		
		if (control <= 0) return indice;
		i = desdeIndice;
		
		try {

			// Returns the index of the first match at or after desdeIndice, or -1.
			while ((i < this.getaPunchingRecords().length) && controlEncontrado == false) {							
				if (this.getaPunchingRecords()[i] ==  control) {								
					controlEncontrado = true;
					indice = i;
				}
				i++;
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return indice;	
	}	
	
	/**
	 * Busca y obtiene el tiempo de paso por control dentro de una colección de controles a partir del número de control inicial de búsqueda como referencia. Devuelve el tiempo desde el inicio del día.
	 * @param control
	 * @return
	 */
	public long buscarPasoPorAlgunControlDesdeControlInicial(int control, int[] controles) {
			
		long tiempo = -1;			
		boolean finBusqueda = false;	
		int indicePasoControl = -1;
		int i = 0;
		
		if (controles == null || control <= 0) return tiempo;
		
		try {

			// primero encontramos desde un determinado indice			
			while ((i < this.getaPunchingRecords().length) && finBusqueda == false) {							
				if (this.getaPunchingRecords()[i] ==  control) {	
					finBusqueda = true;
					indicePasoControl = i;
				}
				i++;
			}			
			// sin el control de referencia no hay paso que buscar
			if (indicePasoControl < 0) return tiempo;
			
			// después a partir de este indice encontrar un control que coincida con alguno de los que vienen en el array de controles				
			finBusqueda = false;
			// Phase two: the first record after the reference that equals any positive entry of
			// controles gives the time.
			i = indicePasoControl + 1;
			while ((i < this.getaPunchingRecords().length) && finBusqueda == false) {
				
				for (int j=0; j < controles.length && !finBusqueda;j++) {
					if (this.getaPunchingRecords()[i] ==  controles[j]) {
						if (controles[j] > 0) {
							tiempo = this.getaPunchingTime()[i];
							finBusqueda = true;
						}
					}
				}								
				i++;
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;	
	}	
	
	/**
	 * Busca y obtiene si se encuentra el tiempo de paso por control dentro de una colección de controles a partir del índice de búsqueda dado (que ya deberá venir desplazado correctamente). Devuelve el tiempo desde el inicio del día.
	 * @param desdeIndice
	 * @param controles
	 * @return tiempo de paso del primer control encontrado, o -1
	 */
	public long buscarPasoPorAlgunControlDesdeIndice(int desdeIndice, int[] controles) {
			
		long tiempo = -1;			
		boolean finBusqueda = false;	
		int i = 0;
		
		if (controles == null) return tiempo;
		
		try {
							
			i = desdeIndice;
			// desdeIndice is used as given. The caller must already have moved it past the
			// reference punch.
			while ((i < this.getaPunchingRecords().length) && finBusqueda == false) {
				
				for (int j=0; j < controles.length && !finBusqueda;j++) {
					if (this.getaPunchingRecords()[i] ==  controles[j]) {
						if (controles[j] > 0) {
							tiempo = this.getaPunchingTime()[i];
							finBusqueda = true;
						}
					}
				}								
				i++;
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tiempo;	
	}	
	
	/**
	 * Compone la hora correspondiente a un control normal de carrera (el tiempo leido en el control, o inicio de carrera o fin de carrera respectivamente).
	 * @param control
	 * @param esSalida
	 * @return
	 */
	public String componerHoraSalidaMetaControlNormal(int control, boolean esSalida) {
		
		String strHora = "";
		long tiempoPaso = 0;
		
		try {

			if (control > 0) {
				tiempoPaso = this.buscarPasoPorControl(control);
				// buscarPasoPorControl returns -1 when the control is absent. The >= 0 check
				// therefore leaves strHora empty, so the fallbacks below apply.
				if (tiempoPaso >= 0) strHora = CalculosSportident.formatearSegundosEnHora(tiempoPaso, 0);	
			}
			
			// Fallback order: first the punch time of the control. If that is missing, a start
			// request uses the card start time and a finish request uses the card finish time.
			// Each fallback is used only if that time is > 0.
			if (strHora.equals("")) {				
				if (this.getnStartTime() > 0) {
					if (esSalida) strHora = CalculosSportident.formatearSegundosEnHora(this.getnStartTime(), 0);
				}				
			}	
			
			if (strHora.equals("")) {
				if (this.getnFinishTime() > 0) {
					if (!esSalida) strHora = CalculosSportident.formatearSegundosEnHora(this.getnFinishTime(), 0);
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return strHora;		
	}	

	/**
	 * Calcula los minutos (redondeados hacia arriba) de una neutralizacion dada por dos controles. Devuelve -1 en caso de error.
	 * @param control1
	 * @param control2
	 */
	public int calcularNeutralizacion(int control1, int control2) {
		
		int tiempoAcumulado = 0;
		
		int i = 0;
		long tiempoControl1 = 0;
		long tiempoControl2 = 0;
		boolean control1CheckEncontrado = false;
		boolean control2CheckEncontrado = false;
		boolean errorEnControl2 = false;
		boolean errorOrden = false;
		
		if (control1 <= 0 || control2 <= 0) return 0;
		
		try {

			// The records are walked as repeated control1→control2 pairs, and every closed pair is
			// added up. A pair is closed when a record other than control2 follows it, which
			// allows consecutive repeated control2 punches. For example, (31@100, 32@220),
			// (31@500, 32@560) gives 120+60=180 s.
			while (i < this.getaPunchingRecords().length) {					
									
				// pareja completa y aparece otro control: acumular y reiniciar
				if (this.getaPunchingRecords()[i] != control2 && control1CheckEncontrado && control2CheckEncontrado) {					
					long tiempoRotacion = tiempoControl2 - tiempoControl1;
					if (tiempoRotacion > 0) tiempoAcumulado +=tiempoRotacion;
					else errorOrden = true;						
					tiempoControl1 = 0;
					tiempoControl2 = 0;						
					control1CheckEncontrado = false;
					control2CheckEncontrado = false;
				}					
				// control1 repetido de forma no consecutiva antes de encontrar control2
				if (i > 0) {
					if (this.getaPunchingRecords()[i] == control1 && 
						this.getaPunchingRecords()[i] != this.getaPunchingRecords()[i-1] &&
						control1CheckEncontrado && !control2CheckEncontrado) {
						errorOrden = true;
					}
				}				
				// primero encontramos el control1					
				if (this.getaPunchingRecords()[i] == control1 && !control1CheckEncontrado && !control2CheckEncontrado) {								
					tiempoControl1 = this.getaPunchingTime()[i];
					control1CheckEncontrado = true;
				}
				// después el control2					
				if (this.getaPunchingRecords()[i] ==  control2) {					
					// A control2 with no open control1 is an order error. A repeated control2 in
					// an open pair overwrites tiempoControl2, so the last repeat counts.
					if (!control1CheckEncontrado)  {
						errorOrden = true;
					} else {
						tiempoControl2 = this.getaPunchingTime()[i];
						control2CheckEncontrado = true;
					}
				}					
				i++;
			}
			
			// error salida (solo encontrada salida) o no ha encontrado control2
			if ((control1CheckEncontrado && !control2CheckEncontrado) || errorOrden) {
				errorEnControl2 = true;
			} else {
				// solo se acumula si ambos tiempos son válidos y están en orden
				if (tiempoControl2 > 0 && tiempoControl1 > 0 && tiempoControl2 > tiempoControl1) {
					tiempoAcumulado +=(tiempoControl2 - tiempoControl1);
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
			errorEnControl2 = true;
		}
		
		if (errorEnControl2) {
			tiempoAcumulado = -1;
		}
		
		// Rounds up to whole minutes. For example, 180 s gives 3 and 181 s gives 4. If no pair is
		// found the result is 0, and if the controls are <= 0 it returns 0, not -1.
		if (tiempoAcumulado > 0) tiempoAcumulado = (int)Math.ceil((tiempoAcumulado/60.0));
		
		return tiempoAcumulado;
	}

}
