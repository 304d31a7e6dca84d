package jaru.ori.gui.sportident.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import jaru.ori.logic.ConfServidor;
import jaru.ori.logic.PuertoSerieBasico;
import jaru.ori.logic.sportident.SentenciaExt;
import jaru.ori.logic.sportident.SentenciaOld;
import jaru.ori.logic.sportident.SentenciaSI;
import jaru.red.logic.GestionTransmisiones;
import jaru.red.logic.HiloTransmisiones;
import jaru.ser.logic.PuertoSerie;
import jaru.sid.logic.CalculosSportident;
import jaru.sid.logic.TarjetaSi;
import jaru.sid.logic.TarjetaSi5;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * @class LecturaEstacionSIService<br>
 *        Servicio que se encarga de recibir las lecturas de tarjetas Si y de
 *        enviarlas al servidor. La aplicación del terminal usará esta clase para
 *        procesar los datos que recibe como detecciones de tarjetas SI.
 */

@SuppressLint("NewApi")
public class LecturaEstacionSIService extends Service {

	public static final String TAG = LecturaEstacionSIService.class.getName();

	/**
	 * Actions received by USB service (or to communicate between USB service
	 * and its client Activity)
	 **/
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
	public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
	public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
	public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
	public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
	public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
	public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
	public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";

	/**
	 * Servicios USB que usa la app
	 */

	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;

	// Handler de la actividad que hay que avisar.
	private Handler mHandler;
	public static boolean SERVICE_CONNECTED = false;

	/**
	 * Baud rate por defecto si no hay configuración de puerto.
	 */
	private static final int BAUD_RATE = 38400;

	/**
	 * Mensajes enviados al handler de la actividad: datos del puerto serie y
	 * cambios de CTS y DSR
	 **/

	public static final int MESSAGE_FROM_SERIAL_PORT = 0;
	public static final int CTS_CHANGE = 1;
	public static final int DSR_CHANGE = 2;

	public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";

	/**
	 * Variables propias para recibir datos por el puerto COM
	 **/
	private IBinder binder = new ConnBinder();
	/**
	 * Bytes received but not yet parsed into frames, or null when empty. actualizarLectura appends
	 * to it and extraerPrimeraSentenciaValida cuts from it.
	 */
	private byte[] aGlobal;
	private PuertoSerie serialPort;
	private boolean serialPortConnected;
	private boolean bLeyendo;
	private PowerManager.WakeLock mWakeLock = null;
	private SentenciaSI oSentencia = null; // Puede ser una SentenciaOld o
											// SentenciaExt
	private Thread oThreadTx = null;
	private HiloTransmisiones oTrans = null;
	private Thread oThreadBat = null;
	private HiloTransmisiones oTransBat = null;
	/**
	 * Battery status is queued for sending every 30 000 ms (30 s).
	 */
	private int nRetardoBat = 30 * 1000; // ms
	private Thread oThreadLectura = null;
	private TarjetaSi oTarjeta = null;
	private long nTIni = 0; // Tiempo de inicio de carrera en segundos desde las
							// 00:00:00

	/**
	 * Peculiaridades del servicio.<br>
	 * Vector general que almacenará todas las lecturas que se vayan recibiendo
	 * y que no se hayan enviado todavía al servidor. En clave habrá un vector
	 * que almacenará las combinaciones de tarjeta/estación/fechapaso/horapaso para
	 * comprobar las lecturas repetidas y evitar que haya lecturas repetidas.
	 */
	private static Vector<SentenciaSI> vSentencias;
	/**
	 * vClaves[i] is the duplicate key card;station;date;time of vSentencias[i]. Both grow at the
	 * end and shrink from the front together.
	 */
	private static Vector<String> vClaves;

	/**
	 * Configuración del servidor a donde se envían los datos.
	 **/
	private static ConfServidor oConfServidor;
	private static boolean bCambiaServidor;

	public static Vector<SentenciaSI> getvSentencias() {
		return vSentencias;
	}

	public static void setvSentencias(Vector<SentenciaSI> vSentencias) {
		LecturaEstacionSIService.vSentencias = vSentencias;
	}

	public static Vector<String> getvClaves() {
		return vClaves;
	}

	public static void setvClaves(Vector<String> vClaves) {
		LecturaEstacionSIService.vClaves = vClaves;
	}

	public HiloTransmisiones getoTrans() {
		return oTrans;
	}

	public void setoTrans(HiloTransmisiones oTrans) {
		this.oTrans = oTrans;
	}

	public static ConfServidor getoConfServidor() {
		return oConfServidor;
	}

	public static void setoConfServidor(ConfServidor aoConfServidor) {
		oConfServidor = aoConfServidor;

		// Actualizo los datos requeridos para la conexión por Http
		GestionTransmisiones.setcServidor(oConfServidor.getcServidor());
		GestionTransmisiones.setnPuerto(oConfServidor.getnPuerto());
		GestionTransmisiones.setcServlet(oConfServidor.getcServlet());
		bCambiaServidor = true;
	}

	public HiloTransmisiones getoTransBat() {
		return oTransBat;
	}

	public void setoTransBat(HiloTransmisiones oTransBat) {
		this.oTransBat = oTransBat;
	}

	/**
	 * Configuración del puerto serie por donde se reciben los datos.
	 **/
	private static PuertoSerieBasico oConfPuerto;
	private static boolean bCambiaPuerto;

	public static PuertoSerieBasico getoConfPuerto() {
		return oConfPuerto;
	}

	public static void setoConfPuerto(PuertoSerieBasico aoConfPuerto) {
		oConfPuerto = aoConfPuerto;
		bCambiaPuerto = true;
	}

	/**
	 * Contexto del servicio.
	 */
	private static Context context;
	private int nContaBeep = 1;

	private int nContaFichero = 1;
	private long nMiliInicial = 0;
	private long nMiliActual = 0;

	/*
	 * Receptor del apagado de pantalla.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
					}
				};

				Handler h = new Handler();
				// The Runnable will be executed after the given delay time
				// (SCREEN_OFF_RECEIVER_DELAY which is 500 ms)
				h.postDelayed(r, SCREEN_OFF_RECEIVER_DELAY);
			}
		}
	};

	public static final int SCREEN_OFF_RECEIVER_DELAY = 500;

	/**
	 * Códigos de mensaje
	 **/
	protected static final int CAMBIA_SERVIDOR = 0x105;

	/**
	 * Mensajes recibidos de los threads
	 **/
	protected static final int GUIUPDATEIDENTIFIER_TX = 0x104; // TX de datos

	protected static final int TX_BATERIA = 0x106; // TX de batería
	protected static final int LECTURASERIE = 0x107; // Lectura de la serie

	/**
	 * Acciones para la lectura a través del puerto serie
	 **/
	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] aDatos) {
			String data = null;
			try {
				// Each received chunk is decoded as UTF-8 and passed to the activity handler. With
				// no handler set, it is dropped.
				data = new String(aDatos, "UTF-8");
				if (mHandler != null)
					mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, data)
							.sendToTarget();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
		@Override
		public void onCTSChanged(boolean state) {
			// CTS and DSR messages carry only the event, not the new line state.
			if (mHandler != null)
				mHandler.obtainMessage(CTS_CHANGE).sendToTarget();
		}
	};

	private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
		@Override
		public void onDSRChanged(boolean state) {
			if (mHandler != null)
				mHandler.obtainMessage(DSR_CHANGE).sendToTarget();
		}
	};

	/*
	 * Permisos USB y conexión/desconexión de dispositivos.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				boolean granted = intent.getExtras().getBoolean(
						UsbManager.EXTRA_PERMISSION_GRANTED);
				if (granted) {
					// Permiso concedido: abro el dispositivo
					context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
					// Permission was requested for the device stored by findSerialPortDevice, so
					// device must still refer to it here. The port is opened on a separate thread.
					connection = usbManager.openDevice(device);
					new ConnectionThread().start();
				} else {
					context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
				}
			} else if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
				// Attaching another device while a port is open does not start a new search.
				if (!serialPortConnected)
					findSerialPortDevice();
			} else if (intent.getAction().equals(ACTION_USB_DETACHED)) {
				context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
				// The port is closed only if open, but the flag is cleared either way so the
				// reading thread stops reading.
				if (serialPortConnected)
					serialPort.cerrar();
				serialPortConnected = false;
			}
		}
	};

	/**
	 * Lógica del servicio.
	 */
	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onCreate() {

		oConfServidor = LecturaEstacionSI.getoConfServidor();
		nTIni = 0;
		if (oConfServidor != null)
			nTIni = oConfServidor.formatearHoraInicioEnSegundos();

		oConfPuerto = LecturaEstacionSI.getoConfPuerto();
		bCambiaServidor = true;
		bCambiaPuerto = true;
		vSentencias = new Vector<SentenciaSI>();
		vClaves = new Vector<String>();

		// Actualizo los datos requeridos para la conexión por Http
		GestionTransmisiones.setcServidor(oConfServidor.getcServidor());
		GestionTransmisiones.setnPuerto(oConfServidor.getnPuerto());
		GestionTransmisiones.setcServlet(oConfServidor.getcServlet());
		oTrans = new HiloTransmisiones();
		oTransBat = new HiloTransmisiones();
		// onCreate has already set the connection data and built both HiloTransmisiones. Clearing
		// the flag keeps the threads from rebuilding them on their first turn.
		bCambiaServidor = false;

		context = this;
		// Control de puerto serie y acceso usb por usb host
		serialPort = null;
		serialPortConnected = false;
		// The threads start before any device is found. The reading thread reads nothing while
		// serialPortConnected is false.
		oThreadTx = new Thread(new ThreadTxRun());
		oThreadTx.start();
		oThreadBat = new Thread(new ThreadBatRun());
		oThreadBat.start();

		bLeyendo = false;
		bProcesando = false;
		nMiliInicial = 0;
		nMiliActual = 0;
		oThreadLectura = new Thread(new ThreadLecturaRun());
		oThreadLectura.start();
		// Construido para USB
		SERVICE_CONNECTED = true;
		// The USB receiver must be registered before findSerialPortDevice, because the permission
		// reply arrives as an ACTION_USB_PERMISSION broadcast.
		setFilter();
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		findSerialPortDevice();

		oSentencia = new SentenciaOld();
		limpiarDatos();

		// PARA QUE NO SE BLOQUEE EL SERVICIO, LO ACTIVO EN MODO PARCIAL
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				LecturaEstacionSIService.class.getName());

		// DETECTOR DE SCREEN.OFF (DURMIENDO PANTALLA)
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return START_STICKY: si el sistema mata el servicio, lo vuelve a
	 *         crear.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
				"LecturaEstacionSi", getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Intent notificationIntent = new Intent(this, LecturaEstacionSI.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification mNotification = new Notification.Builder(this,
				"LecturaEstacionSi")
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.app_name))
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(pendingIntent)
				.setTicker(getText(R.string.app_name)).build();
		// The process id serves as the notification id. startForeground does not accept 0.
		startForeground(android.os.Process.myPid(), mNotification);
		// Mantengo la CPU activa mientras el servicio esté en marcha
		mWakeLock.acquire();
		return START_STICKY;
	}

	/**
	 * onDestroy() Cierra el puerto, detiene los hilos y libera los recursos
	 * del servicio.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		SERVICE_CONNECTED = false;
		try {
			if (serialPortConnected)
				serialPort.cerrar();
			if (oThreadTx != null) {
				oThreadTx.interrupt();
			}
			if (oThreadBat != null) {
				oThreadBat.interrupt();
			}
			if (oThreadLectura != null) {
				oThreadLectura.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		unregisterReceiver(mReceiver);
		unregisterReceiver(usbReceiver);
		mWakeLock.release();
		stopForeground(true);
	}

	// Pongo el handler para tener referencia de la actividad
	public void setHandler(Handler aHandler) {
		this.mHandler = aHandler;
	}

	// DETECTAR EL DEVICE USB
	private void findSerialPortDevice() {
		// This snippet will request permission for the first supported usb
		// device connected
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		if (!usbDevices.isEmpty()) {
			boolean keep = true;
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				int devicePID = device.getProductId();

				Log.d(TAG,
						String.format(
								"USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s",
								deviceVID, devicePID,
								UsbSerialDevice.isSupported(device),
								device.getDeviceClass(),
								device.getDeviceSubclass(),
								device.getDeviceName()));

			}

			// The first loop only logs every device. This one stops at the first supported device,
			// in HashMap iteration order, and leaves it in device for the permission reply.
			// Unsupported entries reset device and connection to null.
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
				device = entry.getValue();

				if (UsbSerialDevice.isSupported(device)) {
					// There is a supported device connected - request
					// permission to access it.
					requestUserPermission();
					keep = false;
				} else {
					connection = null;
					device = null;
				}

				if (!keep)
					break;
			}
			// With no supported device, ACTION_NO_USB is broadcast. A later ACTION_USB_ATTACHED
			// runs the search again.
			if (keep) {
				// There is no supported USB device connected. Send an intent
				// to MainActivity
				Intent intent = new Intent(ACTION_NO_USB);
				sendBroadcast(intent);
			}
		} else {
			Log.d(TAG, "findSerialPortDevice() usbManager returned empty device list.");
			// There is no USB devices connected. Send an intent to MainActivity
			Intent intent = new Intent(ACTION_NO_USB);
			sendBroadcast(intent);
		}
	}

	private void setFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(ACTION_USB_DETACHED);
		filter.addAction(ACTION_USB_ATTACHED);
		registerReceiver(usbReceiver, filter);
	}

	// PERMISO USB
	private void requestUserPermission() {
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(ACTION_USB_PERMISSION), 0);
		usbManager.requestPermission(device, mPendingIntent);
	}

	
	/**
	 * Método utilizado para limpiar datos de la carrera y marcajes.
	 */
	private void limpiarDatos() {
		try {

			oSentencia.limpiarDatos();

			// Informo al GUI de la nueva lectura
			LecturaEstacionSI.setPropiedadesLectura(
					oConfServidor.getcEstacion(), oSentencia.getcSiCard(),
					oSentencia.getcHoraPaso());
			Message oMsg = new Message();
			oMsg.what = LecturaEstacionSI.GUIUPDATEIDENTIFIERAUX; // Nueva lectura en el GUI
			LecturaEstacionSI.iHandlerAux.sendMessage(oMsg);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void procesarBuffer() {
		byte[] aSentencia = null;
		try {
			if (aGlobal != null && aGlobal.length > 0) {
				// While this is set, the send handler skips its turn, so the queue is not sent
				// while readings from this buffer are still being added.
				bProcesando = true;
				// Frames are taken one at a time until the buffer holds no complete frame. A
				// partial frame stays in aGlobal for the next call.
				while ((aSentencia = extraerPrimeraSentenciaValida()) != null) {
					// extraerPrimeraSentenciaValida only returns frames whose second byte is 0x53
					// or 0xD3, so one of these branches always runs.
					if (aSentencia[1] == 0x53)
						oSentencia = new SentenciaOld();
					else if (aSentencia[1] == (byte) 0xD3)
						oSentencia = new SentenciaExt();

					if (oSentencia.procesarSentencia(aSentencia)) {
						try {
							oSentencia.setaLectura(aSentencia);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Informo al GUI de la nueva lectura
						try {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							
							// La fecha de paso es la del momento de la lectura
							String sdfFecha = sdf.format(new Date());
							oSentencia.setcFechaPaso(sdfFecha);
							oSentencia.setnTipoId(0);
							
							LecturaEstacionSI.setPropiedadesLectura(
									oSentencia.getcEstacion(),
									oSentencia.getcSiCard(),
									oSentencia.getcHoraPaso());
							Message oMsg = new Message();
							oMsg.what = LecturaEstacionSI.GUIUPDATEIDENTIFIERAUX; // Nueva lectura en el GUI
							LecturaEstacionSI.iHandlerAux.sendMessage(oMsg);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
						
						try {
							// Solo guardo la lectura si se transmiten datos y
							// no está repetida
							if (getvSentencias() != null && 
									LecturaEstacionSI.getoConfServidor().isbTxDatos() && 
									LecturaEstacionSI.getoConfServidor().getnIdEvento() != -1 &&
									!getvClaves()
									.contains(
											oSentencia.getcSiCard()
													+ ";" + oSentencia.getcEstacion()
													+ ";" + oSentencia.getcFechaPaso()
													+ ";" + oSentencia.getcHoraPaso())) {
								// La añado para enviarla de forma asíncrona
								anadirNivelBateriaEnSentencia_EnHilo(oSentencia);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}
			}
			bProcesando = false;
		} catch (Exception e) {
			bProcesando = false;
		}
	}

	public String convertirByteToHex(byte data) {
		char[] hexdigits = new char[2];
		// >> keeps the sign of a negative byte, so the mask limits each nibble to 0-15. Example:
		// -45 (0xD3) gives "d3", since forDigit yields lowercase letters.
		hexdigits[0] = Character.forDigit((data >> 4) & 0x0f, 16);
		hexdigits[1] = Character.forDigit((data & 0x0f), 16);
		return new String(hexdigits);
	}

	public String codificarHexString(byte[] bytearray) {
		StringBuffer hexstr = new StringBuffer();
		for (int i = 0; i < bytearray.length; i++)
			hexstr.append(convertirByteToHex(bytearray[i]));

		return hexstr.toString();
	}

	@SuppressLint("HandlerLeak")
	Handler iHandler = new Handler() {
		public String byteToHex(byte data) {
			char[] hexdigits = new char[2];
			hexdigits[0] = Character.forDigit((data >> 4) & 0x0f, 16);
			hexdigits[1] = Character.forDigit((data & 0x0f), 16);
			return new String(hexdigits);
		}

		public String encodeHexString(byte[] bytearray) {
			StringBuffer hexstr = new StringBuffer();
			for (int i = 0; i < bytearray.length; i++)
				hexstr.append(byteToHex(bytearray[i]));

			return hexstr.toString();
		}

		@Override
		public void handleMessage(Message msg) {
			String sMensaje;

			switch (msg.what) {

			case GUIUPDATEIDENTIFIER_TX:
				// The result of the previous send is only checked on the next tick, so
				// acknowledged readings leave the queue one tick after the reply.
				if (oTrans != null && !bProcesando) {
					bEnviando = true;
					// El thread anterior pudo enviar algún resultado de la
					// transmisión
					// anterior, comprobamos que ha tenido éxito y
					// borramos los datos enviados en el vector
					if (oTrans.isbResulPreparado()) {

						Vector<Object> vResultadoEnvio = oTrans
								.getvRespuesta();
						sMensaje = (String) vResultadoEnvio.elementAt(0);
						int nNumElementos = Integer
								.parseInt((String) vResultadoEnvio
										.elementAt(1));

						// The reply carries "OK" in element 0 and the number of readings accepted
						// in element 1. That many entries are removed from the front of both
						// vectors together, which keeps vClaves[i] the key of vSentencias[i]. A
						// count larger than the queue removes nothing.
						if (sMensaje.equals("OK")
								&& nNumElementos <= vSentencias.size()) {
							for (int i = 0; i < nNumElementos; i++) {
								getvSentencias().removeElementAt(0);
								getvClaves().removeElementAt(0);
							}
						}
						Toast.makeText(
								LecturaEstacionSI
										.getOApp()
										.getApplicationContext(),
								"#Rec.: " + nNumElementos,
								Toast.LENGTH_SHORT).show();

						// The result flag is cleared so the same reply is not applied again on the
						// next tick.
						oTrans.setbResulPreparado(false);
						oTrans.stop();
					}

					if (vSentencias != null && vSentencias.size() > 0
							&& oConfServidor.isbTxDatos()
							&& oConfServidor.getnIdEvento() != -1) {
						// Si hay conectividad, intentamos enviar los datos
						if (existeConectividad()) {
							Vector<Object> vEnvio = new Vector<Object>();
							// Events with origin 0 use the full operation name; any other origin
							// uses the minimal one.
							if(oConfServidor.getnOrigEvento() == 0){
								vEnvio.addElement("ProcesarLecturas");
							} else {
								vEnvio.addElement("ProcesarLecturasMinimo");	
							}
							vEnvio.addElement(""
									+ oConfServidor.getnIdEvento());
							// The queue itself, not a copy, goes into the request. Readings added
							// while the send runs are appended after the sent ones, so removing
							// the first n entries on a later reply leaves them in place.
							vEnvio.addElement(vSentencias);
							oTrans.setvEnvio(vEnvio);
							oTrans.start();
						}
					}
					bEnviando = false;
				}
				break;

			case TX_BATERIA:
				try {
					if (oTransBat != null && !bProcesando) {
						bEnviando = true;
						// El thread anterior pudo enviar algún resultado de la
						// transmisión
						// anterior, comprobamos que ha tenido éxito
						if (oTransBat.isbResulPreparado()) {

							Vector<Object> vResultadoEnvio = oTransBat
									.getvRespuesta();
							sMensaje = (String) vResultadoEnvio.elementAt(0);
							oTransBat.setbResulPreparado(false);
							oTransBat.stop();
						}

						if (oConfServidor.isbTxDatos()
								&& oConfServidor.getnIdEvento() != -1) {
							String cFechaLectura = "01/01/2000 00:00:00";
							int nBateria = 100;
							try {
								IntentFilter ifilter = new IntentFilter(
										Intent.ACTION_BATTERY_CHANGED);
								Intent batteryStatus = context
										.registerReceiver(null, ifilter);

								int level = batteryStatus.getIntExtra(
										BatteryManager.EXTRA_LEVEL, -1);
								int scale = batteryStatus.getIntExtra(
										BatteryManager.EXTRA_SCALE, -1);

								// Same percentage as when queuing readings: level 45 with scale 50
								// gives 90. If the read fails, 100 and the fixed date string are
								// sent instead.
								nBateria = (int) ((float) (level * 100) / scale);
								cFechaLectura = format(new Date(),
										"yyyy-MM-dd HH:mm:ss");
							} catch (Exception ex) {
							}

							// Si hay conectividad, intentamos enviar los
							// datos
							if (existeConectividad()) {
								Vector<Object> vEnvio = new Vector<Object>();
								vEnvio.addElement("ProcesarEstadoBateria");
								vEnvio.addElement(""
										+ oConfServidor.getnIdEvento());
								vEnvio.addElement(oConfServidor
										.getcEstacion());
								vEnvio.addElement("" + nBateria);
								vEnvio.addElement(cFechaLectura);
								oTransBat.setvEnvio(vEnvio);
								oTransBat.start();
							}
						}
						bEnviando = false;
					}
				} catch (Exception ex) {
				}
				break;

			// Aviso por pantalla de la lectura de una tarjeta
			case LECTURASERIE:
				byte[] aEnvio = msg.getData().getByteArray("Valor");
				String sEnvio = msg.getData().getString("Cadena");
				// A message with a byte array and empty text shows the bytes as hex. A message
				// with text shows the text.
				if (aEnvio != null && sEnvio.equals(""))
					sEnvio = encodeHexString(aEnvio);
				Toast.makeText(
						LecturaEstacionSI
								.getOApp()
								.getApplicationContext(),
						(sEnvio), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Estado de procesamiento y envío del buffer.
	 */

	private boolean bProcesando = false;
	private boolean bEnviando;

	class ThreadTxRun implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				// Whichever of ThreadTxRun and ThreadBatRun sees the flag first rebuilds both
				// HiloTransmisiones and clears the flag, so a server change is applied once.
				if (bCambiaServidor) {
					// Actualizo los datos requeridos para la conexión por Http
					GestionTransmisiones
							.setcServidor(oConfServidor.getcServidor());
					GestionTransmisiones.setnPuerto(oConfServidor.getnPuerto());
					GestionTransmisiones
							.setcServlet(oConfServidor.getcServlet());
					oTrans = new HiloTransmisiones();
					oTransBat = new HiloTransmisiones();
					bCambiaServidor = false;
				}

				Message oMsg = new Message();
				oMsg.what = GUIUPDATEIDENTIFIER_TX;
				iHandler.sendMessage(oMsg);

				try {
					// getnRetardo is in seconds: 5 gives a 5000 ms wait between send ticks.
					Thread.sleep(oConfServidor.getnRetardo() * 1000);
				} catch (InterruptedException e) {
					// sleep clears the interrupt flag when it throws. Setting it again lets the
					// while condition end the thread after onDestroy interrupts it.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	class ThreadBatRun implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				if (bCambiaServidor) {
					// Actualizo los datos requeridos para la conexión por Http
					GestionTransmisiones
							.setcServidor(oConfServidor.getcServidor());
					GestionTransmisiones.setnPuerto(oConfServidor.getnPuerto());
					GestionTransmisiones
							.setcServlet(oConfServidor.getcServlet());
					oTrans = new HiloTransmisiones();
					oTransBat = new HiloTransmisiones();
					bCambiaServidor = false;
				}

				Message oMsg = new Message();
				oMsg.what = TX_BATERIA;
				iHandler.sendMessage(oMsg);

				try {
					Thread.sleep(nRetardoBat);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	class ThreadLecturaRun implements Runnable {
		final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
				100);
		final ToneGenerator tg2 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
				20);

		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				// The counter counts loop turns, not time, and resets to 1 after each beep.
				if (!serialPortConnected && (nContaBeep % 500) == 0
						|| (serialPortConnected && (nContaBeep % 50) == 0)) {
					// Hago sonar el beep cada 500 vueltas sin puerto conectado
					// o cada 50 con él
					tg2.startTone(ToneGenerator.TONE_PROP_BEEP);
					nContaBeep = 1;
				} else
					nContaBeep++;

				byte[] aLectura = null;
				Message oMsgLectura = null;

				try {
					if (serialPortConnected) {
						bLeyendo = true;
						// Leaving the loop ends this thread for good. It is only started in onCreate,
						// so reading stops until the service is created again.
						if (serialPort.getCanalEntrada() == null) {
							// Sin canal de entrada termino el hilo de lectura
							bLeyendo = false;
							break;
						}
						aLectura = serialPort.recibirBytes(-1);
						bLeyendo = false;
						if (aLectura == null) {
							nMiliActual = (new Date()).getTime();
							// Each chunk sets nMiliInicial. Once reads have come back empty for at
							// least 1000 ms after it, the buffer is taken as a finished sentence
							// and parsed. For example, a last chunk at 10 000 ms and an empty read
							// at 11 000 ms trigger parsing. nMiliInicial > 0 means data arrived
							// since the last parse, so idle time triggers nothing.
							if (nMiliActual >= (nMiliInicial + 1000)
									&& nMiliInicial > 0) {
								// Ha pasado al menos 1 seg desde la última
								// recepción (entendido como fin de la
								// sentencia)
								procesarBuffer();
								nMiliInicial = 0; // dejo el tiempo de inicio a
													// 0
								nMiliActual = 0;

							}
						} else if (aLectura.length > 2) {
							nMiliInicial = (new Date()).getTime();

							// Gestión de la tarjeta en tiempo real
							if (aLectura[0] == 2
									&& (aLectura[1] == (byte) 0xE5
											|| aLectura[1] == (byte) 0xE6 || aLectura[1] == (byte) 0xE8)) {
								// Es una SportIdent insertada en la estación
								// (E5, E6 o E8)
								try {
									byte[] aSiCard = new byte[4];
									aSiCard[0] = aLectura[5];
									aSiCard[1] = aLectura[6];
									aSiCard[2] = aLectura[7];
									aSiCard[3] = aLectura[8];
									oTarjeta = CalculosSportident
											.crearTarjetaSI(aSiCard);
									if (oTarjeta != null) {
										byte[] aTarjeta = CalculosSportident
												.leerTarjeta(oTarjeta, serialPort,
														true);
										if (aTarjeta != null) {
											// Only version "5" cards receive the race start time
											// nTIni, in seconds since 00:00:00.
											if (oTarjeta.getcVersion().equals("5"))
												// Le paso la hora de inicio de
												// carrera
												((TarjetaSi5) oTarjeta)
														.setnTIni(nTIni);
											// Pongo la card y los datos
											oTarjeta.setaSiCard(aSiCard);
											oTarjeta.setaDatos(aTarjeta);
											// A failed read or decode leaves oTarjeta null and
											// sends nothing. No retry is made here.
											if (oTarjeta.procesarDatos()) {
												// Lectura correcta de la tarjeta.
												// La añado a vector de lecturas
												enviarMarcajesTarjeta(oTarjeta);

												// Aviso de lectura por pantalla
												oMsgLectura = new Message();
												oMsgLectura.what = LECTURASERIE;
												Bundle oBundle = new Bundle();
												oBundle.putString(
														"Cadena",
														"SiCard "
																+ oTarjeta
																		.getnSiCard()
																+ " Ok");
												oMsgLectura.setData(oBundle);
												iHandler.sendMessage(oMsgLectura);

												// Aviso también mediante beep para
												// notificar lectura
												tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
											} else
												// Fallo al procesar datos de la
												// tarjeta
												oTarjeta = null;
										} else
											// Fallo al leer la tarjeta
											oTarjeta = null;
									}
								} catch (Exception ex) {
								}
							} else if (!(aLectura[0] == 2 && aLectura[1] == (byte) 0xE7)) {
									actualizarLectura(aLectura);
							}
						}
					}
				} catch (Exception e) {
					bLeyendo = false;
				}

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			tg.release();
			tg2.release();
		}

		/**
		 * Acumula los bytes leídos del puerto en el buffer global.
		 * 
		 * @param aLectura
		 *            Lectura del puerto
		 */
		private void actualizarLectura(byte[] aLectura) {
			try {
				if (aLectura != null && aLectura.length > 0) {
					bProcesando = true;
					// Ya va recibiendo datos y los voy acumulando
					if (aGlobal != null) {
						// Each chunk is appended by copying both arrays into a new one: 10
						// buffered bytes plus a 6-byte chunk give a new 16-byte array.
						ByteBuffer oBufferAux = ByteBuffer
								.allocate(aGlobal.length + aLectura.length);
						oBufferAux.put(aGlobal);
						oBufferAux.put(aLectura);
						aGlobal = oBufferAux.array();
					} else {
						ByteBuffer oBufferAux = ByteBuffer
								.allocate(aLectura.length);
						oBufferAux.put(aLectura);
						aGlobal = oBufferAux.array();
					}
					bProcesando = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Abre y configura el puerto serie del dispositivo USB.
	 */
	private class ConnectionThread extends Thread {
		@Override
		public void run() {
			serialPort = new PuertoSerie();
			serialPort.setSc(UsbSerialDevice.createUsbSerialDevice(device,
					connection));
			if (serialPort.getSc() != null) {
				if (serialPort.abrir(2)) {
					serialPortConnected = true;
					// The port configuration holds strings. Baud rate and data bits must be
					// decimal numbers for parseInt.
					if (oConfPuerto != null) {
						serialPort.getSc().setBaudRate(
								Integer.parseInt(oConfPuerto.getCBaudios()));
						serialPort.getSc().setDataBits(
								Integer.parseInt(oConfPuerto.getCBitsPalabra()));
						// Stop bits "1.5" and "2" are recognised, and any other value means 1.
						// Parity works the same way: "even", "odd", otherwise none.
						if (oConfPuerto.getCBitsStop().equals("1.5"))
							serialPort.getSc().setStopBits(
									UsbSerialInterface.STOP_BITS_15);
						else if (oConfPuerto.getCBitsStop().equals("2"))
							serialPort.getSc().setStopBits(
									UsbSerialInterface.STOP_BITS_2);
						else
							serialPort.getSc().setStopBits(
									UsbSerialInterface.STOP_BITS_1);
						if (oConfPuerto.getCParidad().equals("even"))
							serialPort.getSc().setParity(
									UsbSerialInterface.PARITY_EVEN);
						else if (oConfPuerto.getCParidad().equals("odd"))
							serialPort.getSc().setParity(
									UsbSerialInterface.PARITY_ODD);
						else
							serialPort.getSc().setParity(
									UsbSerialInterface.PARITY_NONE);
					} else {
						// Configuración por defecto
						serialPort.getSc().setBaudRate(BAUD_RATE);
						serialPort.getSc().setDataBits(
								UsbSerialInterface.DATA_BITS_8);
						serialPort.getSc().setStopBits(
								UsbSerialInterface.STOP_BITS_1);
						serialPort.getSc().setParity(
								UsbSerialInterface.PARITY_NONE);
					}
					serialPort.getSc().setFlowControl(
							UsbSerialInterface.FLOW_CONTROL_OFF);
					serialPort.getSc().read(mCallback);
					serialPort.getSc().getCTS(ctsCallback);
					serialPort.getSc().getDSR(dsrCallback);

					// Aviso de que el puerto está listo
					Intent intent = new Intent(ACTION_USB_READY);
					context.sendBroadcast(intent);
				} else {
					// No se pudo abrir el puerto
					if (serialPort.getSc() instanceof CDCSerialDevice) {
						Intent intent = new Intent(ACTION_CDC_DRIVER_NOT_WORKING);
						context.sendBroadcast(intent);
					} else {
						Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
						context.sendBroadcast(intent);
					}
				}
			} else {
				// Dispositivo no soportado
				Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
				context.sendBroadcast(intent);
			}
		}
	}

	public class ConnBinder extends Binder {
		/**
		 * Bound clients use this to reach the service and call setHandler.
		 */
		public LecturaEstacionSIService getService() {
			return LecturaEstacionSIService.this;
		}
	}

	/**
	 * @param dtDiaFormat
	 *            Fecha y hora en formato date
	 * @param formato
	 *            Es el formato con el que lo escribo y se lo paso para que el
	 *            simpleDateFormat lo transforme a formato fecha
	 * @return Es la fecha convertida a cadena con el formato que pide el usuario
	 * @throws Exception
	 */
	public static String format(Date dtDiaFormat, String formato)
			throws Exception {
		SimpleDateFormat formatted = new SimpleDateFormat(formato);
		formatted.setLenient(false);
		return formatted.format(dtDiaFormat);
	}

	public void enviarMarcajesTarjeta(TarjetaSi oTarjeta) {
		if (oTarjeta != null) {
			String cSiCard = "" + oTarjeta.getnSiCard();
			try {
				// Introduzco la START si la hay, después el FINISH si lo hay y luego los marcajes
				
				if (oTarjeta.getnStartTime() > 0) {
					anadirSentenciaDescarga("1", cSiCard, CalculosSportident
							.formatearSegundosEnHora(
									oTarjeta.getnStartTime(), 0));
				}
				if (oTarjeta.getnFinishTime() > 0) {
					anadirSentenciaDescarga("2", cSiCard, CalculosSportident
							.formatearSegundosEnHora(
									oTarjeta.getnFinishTime(), 0));
				}
				
				// getaPunchingTime is indexed with the same i as getaPunchingRecords, so it must
				// be at least as long.
				for (int i = 0; i < oTarjeta.getaPunchingRecords().length; i++) {
					if (oTarjeta.getaPunchingRecords()[i] > 0) {
						anadirSentenciaDescarga(
								"" + oTarjeta.getaPunchingRecords()[i],
								cSiCard,
								CalculosSportident.formatearSegundosEnHora(
										oTarjeta.getaPunchingTime()[i], 0));
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	public void anadirSentenciaDescarga(String cEstacion, String cSiCard,
			String cHoraPaso) {
		// Each call builds a new SentenciaExt and stores it in oSentencia, replacing whatever the
		// buffer path last left there.
		oSentencia = new SentenciaExt();
		try {

			// Tipo de lectura pasado a 0
			String sdfFecha = format(new Date(), "yyyy-MM-dd");
			oSentencia.setcFechaPaso(sdfFecha);
			oSentencia.setcEstacion(cEstacion);
			oSentencia.setcSiCard(cSiCard);
			oSentencia.setcHoraPaso(cHoraPaso);
			oSentencia.setnTipoId(0);

			// Informo al GUI de la nueva lectura
			LecturaEstacionSI.setPropiedadesLectura(oSentencia.getcEstacion(),
					oSentencia.getcSiCard(), oSentencia.getcHoraPaso());
			Message oMsg = new Message();
			oMsg.what = LecturaEstacionSI.GUIUPDATEIDENTIFIERAUX; // Nueva lectura en el GUI
			LecturaEstacionSI.iHandlerAux.sendMessage(oMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (getvSentencias() != null
					&& LecturaEstacionSI.getoConfServidor().isbTxDatos()
					&& LecturaEstacionSI.getoConfServidor().getnIdEvento() != -1
					&& !getvClaves().contains(
							oSentencia.getcSiCard() + ";"
									+ oSentencia.getcEstacion() + ";"
									+ oSentencia.getcFechaPaso() + ";"
									+ oSentencia.getcHoraPaso())) {
				// La añado para enviarla de forma asíncrona
				anadirNivelBateriaEnSentencia(oSentencia);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void anadirNivelBateriaEnSentencia(SentenciaSI oSentencia) {
		// Leo nivel de batería
		String cFechaLectura = "01/01/2000 00:00:00";
		int nBateria = 100;

		try {
			IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, ifilter);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,
					-1);

			// Level scaled to a percentage: level 180 with scale 200 gives 90. registerReceiver
			// with a null receiver only returns the last sticky battery broadcast, so nothing
			// stays registered.
			nBateria = (int) ((float) (level * 100) / scale);
			cFechaLectura = format(new Date(), "yyyy-MM-dd HH:mm:ss");
		} catch (Exception ex) {
		}

		// If the battery read failed, 100 and the fixed date string are stored. The reading and
		// its key are appended together so the two vectors stay aligned by index.
		oSentencia.setnBateria(nBateria);
		oSentencia.setcFechaHoraLectura(cFechaLectura);
		getvSentencias().addElement(oSentencia);
		getvClaves().addElement(
				oSentencia.getcSiCard() + ";" + oSentencia.getcEstacion() + ";"
						+ oSentencia.getcFechaPaso() + ";"
						+ oSentencia.getcHoraPaso());
	}

	/**
	 * Same body as the static anadirNivelBateriaEnSentencia. This instance version is the one the
	 * buffer path calls.
	 */
	public void anadirNivelBateriaEnSentencia_EnHilo(SentenciaSI oSentencia) {
		// Leo nivel de batería
		String cFechaLectura = "01/01/2000 00:00:00";
		int nBateria = 100;

		try {
			IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, ifilter);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,
					-1);

			nBateria = (int) ((float) (level * 100) / scale);
			cFechaLectura = format(new Date(), "yyyy-MM-dd HH:mm:ss");
		} catch (Exception ex) {
		}

		oSentencia.setnBateria(nBateria);
		oSentencia.setcFechaHoraLectura(cFechaLectura);
		getvSentencias().addElement(oSentencia);
		getvClaves().addElement(
				oSentencia.getcSiCard() + ";" + oSentencia.getcEstacion() + ";"
						+ oSentencia.getcFechaPaso() + ";"
						+ oSentencia.getcHoraPaso());
	}

	//// LINEAS PARA COMPROBAR CONECTIVIDAD

	private boolean existeConectividad() {
		boolean bRet = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(CONNECTIVITY_SERVICE);
			// Any failure, including having no active network, counts as no connectivity.
			bRet = connManager.getActiveNetworkInfo().isConnected();
		} catch (Exception ex) {
		}

		return bRet;
	}

	/**
	 * Obtiene la primera sentencia válida del buffer global y elimina del
	 * buffer los bytes ya tratados.
	 */
	private byte[] extraerPrimeraSentenciaValida() {
		byte[] aSentencia = null;
		int p1 = 0;
		int p2 = 0;
		int nLongitud = 1;
		boolean bBuscar = true;

		try {
			// Fewer than 14 bytes cannot hold even the shorter frame, so nothing is extracted or
			// removed until more arrive. This check is made once, on entry.
			if (aGlobal != null && aGlobal.length >= 14) {
				// Compruebo el inicio y el final válido
				while (bBuscar) {
					p1 = 0;
					// Busco el STX
					while (p1 < aGlobal.length && aGlobal[p1] != 2)
						p1++;

					if (p1 >= aGlobal.length)
						bBuscar = false;

					if (bBuscar) {
						// Puede ser SportIdent OLD o EXTENDED
						nLongitud = 1;
						// After the STX, the second byte sets the frame length: 0x53 gives a
						// 14-byte frame and 0xD3 a 19-byte one. Any other byte makes the loop skip
						// forward to the next ETX (3) and search again in what is left.
						if (aGlobal[p1 + 1] == 0x53)
							nLongitud = 14;
						else if (aGlobal[p1 + 1] == (byte) 0xD3)
							nLongitud = 19;
						else {
							// Sentencia desconocida: la salto hasta el ETX
							while (p1 < aGlobal.length && aGlobal[p1] != 3)
								p1++;

							if (aGlobal[p1] == 3)
								p1++;
							nLongitud = 0;
						}

						if (nLongitud > 0) {
							// Se encontró la sentencia (desde el STX) que
							// debería ser un código válido de sportident
							if (p1 + nLongitud <= aGlobal.length) {
								aSentencia = new byte[nLongitud];
								p2 = p1 + nLongitud;
								for (int i = p1; i < p2; i++)
									aSentencia[i - p1] = aGlobal[i];
								p1 = p2;
							} else {
								// A frame whose length is known but whose bytes have not all
								// arrived stays in place. p1 goes back to 0 so nothing is cut, and
								// null is returned so the caller stops and waits for more data.
								p1 = 0;
								p2 = 0;
							}
							// Salgo del bucle
							bBuscar = false;
						}
					}

					// Borro los bytes ya tratados del array global
					if (p1 > 0) {
						if (aGlobal.length - p1 > 0) {
							ByteBuffer oBufferAux = ByteBuffer
									.allocate(aGlobal.length - p1);
							byte[] aAux = new byte[aGlobal.length - p1];
							for (int i = p1; i < aGlobal.length; i++)
								aAux[i - p1] = aGlobal[i];
							oBufferAux.put(aAux);
							aGlobal = oBufferAux.array();
						} else // No queda ningún dato en el array global
							aGlobal = null;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return aSentencia;
	}

}
