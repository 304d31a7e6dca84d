/*
 * Records a timing reading (station code, card or other identifier, time) that is typed in,
 * scanned from a QR code or read from an NFC text tag, and hands it to
 * LecturaEstacionSIService.anadirNivelBateriaEnSentencia. Server, serial port and event settings
 * are loaded from SharedPreferences in onCreate, saved back in onDestroy, and pushed to the
 * service through its static setters. The widgets, settings and last reading live in static
 * fields, so static members such as setPropiedadesLectura and iHandlerAux can update the screen
 * without an instance. onResume registers the USB receiver, starts and binds the service,
 * refreshes the event data and enables NFC foreground dispatch, and onPause undoes the receiver,
 * the binding and the dispatch.
 */
package jaru.ori.gui.sportident.android;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;

import devliving.online.mvbarcodereader.MVBarcodeScanner;

import jaru.ori.logic.ConfServidor;
import jaru.ori.logic.PuertoSerieBasico;
import jaru.ori.logic.sportident.SentenciaExt;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

public class LecturaEstacionSI extends Activity {

	/**
	 * Message code that iHandlerAux acts on; messages with any other code go straight to the base
	 * handler.
	 */
	protected static final int GUIUPDATEIDENTIFIERAUX = 0x0103;   

	public static final String TAG = LecturaEstacionSI.class.getName();

	public static final String MIME_TEXT_PLAIN = "text/plain";
	/**
	 * Name of the preferences file read in onCreate and written in onDestroy; the keys used in the
	 * two places must stay identical.
	 */
	public static final String PREFS_NAME = "SiPunchTxUsbPrefs";

	private MyHandler mHandler;
	private LecturaEstacionSIService oService;

	/**
	 * Static so the static handler and setters can reach them; they point at the views of the most
	 * recently created activity and are null until onCreate has run.
	 */
	private static EditText txtEstacion;
	private static EditText txtSiCard;
	private static EditText txtHora;
	private static TextView lblSiCard;
	private static Resources oRes;
	private static Application oApp;

	private static ConfServidor oConfServidor;
	private static PuertoSerieBasico oConfPuerto;
	private NfcAdapter mNfcAdapter;

	/**
	 * Only exposed through the static getter and setter below; nothing in this class reads it.
	 */
	private static boolean bIntentarAbrir = true;

	/**
	 * Kind of value in the card field: 0 shows the card label with numeric input, 1 and 2 are the
	 * alternative kinds that cambiar cycles to, and -1 is a transient value that cambiar
	 * immediately raises to 0.
	 */
	private static int nTipoId=0;
	/**
	 * Event type from the settings, refreshed in completarDatosConfiguracionEvento; when it is 3,
	 * cambiar cycles through three identifier kinds instead of two.
	 */
	private static int nTipoEvento;
	private static int nOrigEvento;

	/**
	 * Last reading stored by setPropiedadesLectura and shown by iHandlerAux; cEstacion is also
	 * overwritten by CONTROL: scans and loaded from preferences.
	 */
	private static String cEstacion = "";
	private static String cSiCard = "";
	private static String cHora = "";

	// Shows on screen the last reading stored through setPropiedadesLectura
	public static Handler iHandlerAux = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GUIUPDATEIDENTIFIERAUX) {
				try {
					// Resets the identifier kind so the card label shown next matches a plain card
					// number.
					nTipoId = 0;
					String cMensaje = oApp.getString(R.string.SIC_ML00001);
					lblSiCard.setText(cMensaje);
					txtEstacion.setText(cEstacion,TextView.BufferType.EDITABLE);
					if (oConfServidor != null)
						oConfServidor.setcEstacion(cEstacion);
					txtSiCard.setText(cSiCard,TextView.BufferType.EDITABLE);
					txtHora.setText(cHora,TextView.BufferType.EDITABLE);
				} catch (Exception ex) {
					cEstacion = "";
					cSiCard = "";
					cHora = "";
				}
				// Redraw requests run whether or not the block above failed.
				txtEstacion.invalidate();
				lblSiCard.invalidate();
				txtSiCard.invalidate();
				txtHora.invalidate();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Request codes passed to startActivityForResult or the scanner and matched in
	 * onActivityResult; ACTIVITY_TESTCONN has no branch there.
	 */
	final int ACTIVITY_LOGIN = 1;
	final int ACTIVITY_CAMBIAPARAMETROS = 2;
	final int ACTIVITY_TESTCONN = 3;
	final int ACTIVITY_PUERTO = 4;
	final int ACTIVITY_QR = 5;

	/**
	 * Binding yields the service instance and hands it mHandler, so service messages reach
	 * MyHandler; mHandler is created at the end of onCreate, before onResume binds.
	 */
	private final ServiceConnection oConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			oService = ((LecturaEstacionSIService.ConnBinder) binder).getService();                
			oService.setHandler(mHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			oService = null;
		}
	};

	public static EditText getTxtEstacion() {
		return txtEstacion;
	}

	public static EditText getTxtSiCard() {
		return txtSiCard;
	}

	public static EditText getTxtHora() {
		return txtHora;
	}

	public static ConfServidor getoConfServidor() {
		return oConfServidor;
	}

	public static void setoConfServidor(ConfServidor oConfServidor) {
		LecturaEstacionSI.oConfServidor = oConfServidor;
	}

	public static PuertoSerieBasico getoConfPuerto() {
		return oConfPuerto;
	}

	public static void setoConfPuerto(PuertoSerieBasico oConfPuerto) {
		LecturaEstacionSI.oConfPuerto = oConfPuerto;
	}

	public static Resources getORes() {
		return oRes;
	}

	public static Application getOApp() {
		return oApp;
	}

	/**
	 * Stores the reading and syncs the station into the settings, but the three text fields are
	 * only refreshed when iHandlerAux later receives a GUIUPDATEIDENTIFIERAUX message; only the
	 * card input type changes here.
	 */
	public static void setPropiedadesLectura(String cEstacion, String cSiCard, String cHora) {
		LecturaEstacionSI.cEstacion = cEstacion;
		if (oConfServidor != null)
			oConfServidor.setcEstacion(LecturaEstacionSI.cEstacion);
		LecturaEstacionSI.cSiCard = cSiCard;
		LecturaEstacionSI.cHora = cHora;
		nTipoId = 0;
		txtSiCard.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * Turns the five USB service actions registered in setFilters into short toasts; it is
	 * registered in each onResume and unregistered in each onPause.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.felhr.usbservice.USB_PERMISSION_GRANTED")) {
				Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED")) {
				Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals("com.felhr.usbservice.NO_USB")) {
				Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals("com.felhr.usbservice.USB_DISCONNECTED")) {
				Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals("com.felhr.usbservice.USB_NOT_SUPPORTED")) {
				Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Builds the screen, creates fresh settings objects filled from preferences, wires the
	 * buttons, checks for NFC and processes a tag intent that may have launched the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		txtEstacion = (EditText) findViewById(R.id.txtEstacion);
		lblSiCard = (TextView) findViewById(R.id.lblSiCard);
		txtSiCard = (EditText) findViewById(R.id.txtSiCard);
		txtHora = (EditText) findViewById(R.id.txtHora);

		// New objects on every creation; on a first run the defaults apply, e.g. port 80, a delay
		// of 10 and 38400 baud.
		oConfServidor = new ConfServidor();
		oConfPuerto = new PuertoSerieBasico();

		try {
			SharedPreferences pref = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
			boolean bTxDatos = pref.getBoolean("bTxDatos", false);
			String cServidor = pref.getString("cServidor", "www.servidor.example");
			int nPuerto = pref.getInt("nPuerto", 80);
			String cServlet = pref.getString("cServlet", "servlet/SiPunchTxController");
			int nRetardo = pref.getInt("nRetardo", 10);
			String cPuertoCOM = pref.getString("cPuertoCOM", "SIPUNCH1");
			String cBaudios = pref.getString("cBaudios", "38400");
			String cBitsPalabra = pref.getString("cBitsPalabra", "8");
			String cBitsStop = pref.getString("cBitsStop", "1");
			String cParidad = pref.getString("cParidad", "none");

			oConfServidor.setbTxDatos(bTxDatos);
			oConfServidor.setcServidor(cServidor);
			oConfServidor.setnPuerto(nPuerto);
			oConfServidor.setcServlet(cServlet);
			oConfServidor.setnRetardo(nRetardo);

			oConfPuerto.setCPuerto(cPuertoCOM);
			oConfPuerto.setCBaudios(cBaudios);
			oConfPuerto.setCBitsPalabra(cBitsPalabra);
			oConfPuerto.setCBitsStop(cBitsStop);
			oConfPuerto.setCParidad(cParidad);

			// Separate try so a failure reading the event keys keeps the server and port values
			// already set; an nIdEvento of -1 means no event, which clicBotonAnadir rejects.
			try {
				int nIdEvento = pref.getInt("nIdEvento", -1);
				String cNombreEvento = pref.getString("cNombreEvento", "");
				String cHIniEvento = pref.getString("cHIniEvento", "");
				nTipoEvento = pref.getInt("nTipoEvento", 0);
				nOrigEvento = pref.getInt("nOrigEvento", 0);
				cEstacion = pref.getString("cEstacion", "");

				oConfServidor.setnIdEvento(nIdEvento);
				oConfServidor.setcEvento(cNombreEvento);
				oConfServidor.setcHIniEvento(cHIniEvento);
				oConfServidor.setnTipoEvento(nTipoEvento);
				oConfServidor.setcEstacion(cEstacion);
				oConfServidor.setnOrigEvento(nOrigEvento);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
		}

		// Assigned before the buttons are wired, since the click paths and the static handler read
		// oApp.
		oApp = getApplication();
		oRes = getResources();

		// Each button is wired in its own try so one missing view does not stop the others.
		try {
			botAnadir = (Button) findViewById(R.id.botAnadir);
			botAnadir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clicBotonAnadir(true);
				}
			});
		} catch (Exception ex) {
		}

		try {
			botLimpiar = (Button) findViewById(R.id.botLimpiar);
			botLimpiar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clicBotonLimpiar();
				}
			});
		} catch (Exception ex) {
		}

		try {
			botLeerQR = (Button) findViewById(R.id.botLeerQR);
			botLeerQR.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clicBotonLeerQR();
				}
			});


			// Without an NFC adapter the activity finishes and returns here, before mHandler is
			// created.
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);            
			if (mNfcAdapter == null) {
				Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			handleIntent(getIntent());
		}catch (Exception ex){
		}

		mHandler = new MyHandler(this);
	}

	private static Button botAnadir;
	private static Button botLimpiar;
	private static Button botLeerQR;

	/**
	 * Adds the on-screen reading: it needs an event (nIdEvento >= 0) and rejects an empty or
	 * placeholder station or card and a placeholder time, while an empty time is replaced by the
	 * current clock time. Buttons pass true so card and time are cleared afterwards; scans pass
	 * false so the scanned values stay visible.
	 */
	private void clicBotonAnadir(boolean bLeidoDirectamente)
	{
		if (oConfServidor.getnIdEvento() >= 0) // Evento como contexto de trabajo establecido
		{        	
			if (txtEstacion.getText().toString().equals("000") || txtSiCard.getText().toString().equals("0000000") ||
					txtHora.getText().toString().equals("00:00:00") || txtEstacion.getText().toString().equals("") ||
					txtSiCard.getText().toString().equals(""))
			{
				Toast.makeText(oApp.getApplicationContext(),oApp.getString(R.string.SIC_MI00002), Toast.LENGTH_LONG).show();
			}
			else
			{
				SentenciaExt oSql = new SentenciaExt();				
				oSql.setcEstacion(txtEstacion.getText().toString());
				if (oConfServidor != null)
					oConfServidor.setcEstacion(txtEstacion.getText().toString());
				oSql.setcSiCard(txtSiCard.getText().toString());

				// One Date supplies both the default time and the date, so they describe the same
				// instant.
				Date d = new Date();

				if (!txtHora.getText().toString().equals(""))
				{
					oSql.setcHoraPaso(txtHora.getText().toString());					
				}
				else
				{
					SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
					sdft.setLenient(false);				
					oSql.setcHoraPaso(sdft.format(d));					
				}
				// The date always comes from the device clock, even when the time was typed by
				// hand.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.setLenient(false);

				oSql.setcFechaPaso(sdf.format(d));
				oSql.setnTipoId(nTipoId);

				// The built sentence is only handed to the service's static method; nothing else
				// here uses it.
				LecturaEstacionSIService.anadirNivelBateriaEnSentencia(oSql);
				// Resets the station field to the settings value, which the lines above have just
				// set to the typed station.
				txtEstacion.setText(oConfServidor.getcEstacion(),TextView.BufferType.EDITABLE);
				if (bLeidoDirectamente){
					txtSiCard.setText("",TextView.BufferType.EDITABLE);
					txtHora.setText("",TextView.BufferType.EDITABLE);
				}
			}
		}		
		else
			Toast.makeText(oApp.getApplicationContext(),oApp.getString(R.string.SIC_MI00001), Toast.LENGTH_LONG).show();

		// Focus returns to the card field on every path, including the rejections.
		txtSiCard.requestFocus();
	}

	/**
	 * Keeps the current station and clears card and time, ready for the next entry.
	 */
	private void clicBotonLimpiar()
	{
		txtEstacion.setText(oConfServidor.getcEstacion(),TextView.BufferType.EDITABLE);
		txtSiCard.setText("",TextView.BufferType.EDITABLE);
		txtHora.setText("",TextView.BufferType.EDITABLE);
		txtSiCard.requestFocus();
	}

	/**
	 * Launches a single automatic scan; the result arrives in onActivityResult under ACTIVITY_QR.
	 */
	private void clicBotonLeerQR()
	{
		new MVBarcodeScanner.Builder()
				.setScanningMode(MVBarcodeScanner.ScanningMode.SINGLE_AUTO)
				.setFormats(0)
				.build()
				.launchScanner(this, ACTIVITY_QR);
		txtSiCard.requestFocus();
	}

	public static boolean isbIntentarAbrir() {
		return bIntentarAbrir;
	}

	public static void setbIntentarAbrir(boolean bIntentarAbrir) {
		LecturaEstacionSI.bIntentarAbrir = bIntentarAbrir;
	}

	/**
	 * Order matters: the receiver and binding made here are released in onPause, and NFC dispatch
	 * may only be enabled while the activity is resumed.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "Entering onResume");
		super.onResume();
		setFilters();	// Start listening notifications from UsbService
		startService(LecturaEstacionSIService.class, oConnection, null); // Start UsbService(if it was not started before) and Bind it    

		completarDatosConfiguracionEvento();

		// NFC tags are delivered to this activity while it is in the foreground
		setupForegroundDispatch(this, mNfcAdapter);

	}

	/**
	 * Undoes each registration made in onResume so the next onResume can make them again without
	 * duplicates.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "Entering onPause");
		super.onPause();
		unregisterReceiver(mUsbReceiver);
		unbindService(oConnection);        

		stopForegroundDispatch(this, mNfcAdapter);
	}

	// Stops the service and saves the configuration when the activity is destroyed
	@Override
	public void onDestroy() {
		Log.d(TAG, "Entering onDestroy");
		super.onDestroy();

		// Settings are written with the same keys onCreate reads; commit writes them synchronously
		// before the method returns.
		stopService(new Intent(this, LecturaEstacionSIService.class));        

		try {
			SharedPreferences pref = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("bTxDatos", oConfServidor.isbTxDatos());
			editor.putString("cServidor", oConfServidor.getcServidor());
			editor.putInt("nPuerto", oConfServidor.getnPuerto());
			editor.putString("cServlet", oConfServidor.getcServlet());
			editor.putInt("nRetardo", oConfServidor.getnRetardo());

			editor.putString("cPuertoCOM", oConfPuerto.getCPuerto());
			editor.putString("cBaudios", oConfPuerto.getCBaudios());
			editor.putString("cBitsPalabra", oConfPuerto.getCBitsPalabra());
			editor.putString("cBitsStop", oConfPuerto.getCBitsStop());
			editor.putString("cParidad", oConfPuerto.getCParidad());

			// Inner try so a failure on the event values still lets the server and port values be
			// committed.
			try {
				editor.putInt("nIdEvento", oConfServidor.getnIdEvento());
				editor.putString("cNombreEvento", oConfServidor.getcEvento());
				editor.putString("cHIniEvento", oConfServidor.getcHIniEvento());
				editor.putInt("nTipoEvento", oConfServidor.getnTipoEvento());
				editor.putString("cEstacion", oConfServidor.getcEstacion());
				editor.putInt("nOrigEvento", oConfServidor.getnOrigEvento());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			editor.commit();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);

	}

	/**
	 * Starts the service only when LecturaEstacionSIService.SERVICE_CONNECTED is false, but binds
	 * on every call, which is why each onResume pairs with the unbind in onPause. Extras are
	 * copied as strings; the only caller passes null.
	 */
	private void startService(Class<?> service, ServiceConnection connection, Bundle extras) {
		if (!LecturaEstacionSIService.SERVICE_CONNECTED) {
			Intent startService = new Intent(this, service);
			if (extras != null && !extras.isEmpty()) {
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					String extra = extras.getString(key);
					startService.putExtra(key, extra);
				}
			}
			// From API 26 the service is started with startForegroundService; older versions use a
			// plain start.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(startService);
			} else {
				startService(startService);
			}
		}
		Intent bindingIntent = new Intent(this, service);
		bindService(bindingIntent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called on every onResume; the receiver is registered again each time after onPause has
	 * unregistered it.
	 */
	private void setFilters() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
		filter.addAction("com.felhr.usbservice.NO_USB");
		filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
		filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
		registerReceiver(mUsbReceiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Gestión de menú -->
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.principal,menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each menu entry opens a sub-activity or acts directly; cambiar("") moves to the next
	 * identifier kind and clears the card field. Returns true for any item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case (R.id.salir):
			finish();
			break;
		case (R.id.puerto):
			configurarPuerto();
			break;

		case (R.id.configuracion):
			configurar();
			break;

		case (R.id.cambiar):
			cambiar("");
			break;

		case (R.id.testcon):
			realizarTestConexion();
			break;

		case (R.id.login):
			login();
			break;
		}

		return true;
	}

	/**
	 * Settings screens push the shared static settings objects to the service whatever their
	 * result code; only the QR branch checks RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (ACTIVITY_CAMBIAPARAMETROS):
			LecturaEstacionSIService.setoConfServidor(oConfServidor);
			break;

		case (ACTIVITY_PUERTO):
			LecturaEstacionSIService.setoConfPuerto(oConfPuerto);
			break;	 

		case (ACTIVITY_LOGIN):
			completarDatosConfiguracionEvento();
			break;

		case (ACTIVITY_QR):
			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras() != null)
				{
					if (data.getExtras().containsKey("Barcode"))
					{
						// The raw text takes the same path as an NFC tag, with true so the scanner
						// reopens afterwards.
						Barcode qrBarcode = data.getParcelableExtra("Barcode");    			    			
						String qrCodeRawValue = qrBarcode.rawValue;

						procesarLecturaBarrasNFC(qrCodeRawValue,true);
					}	
				}
			}
			break;	    			
		}
	}

	/**
	 * Handles scanned text: a CONTROL: prefix (any case, surrounding spaces ignored) sets the
	 * station, mapping C, S and F to 0, 1 and 2 and keeping any other code, so " control:31 "
	 * gives "31". Any other text becomes an identifier and is added at once.
	 */
	private void procesarLecturaBarrasNFC(String cTexto,boolean bLeidoQR)
	{
		if (cTexto != null)
		{
			if (cTexto.trim().toUpperCase().startsWith("CONTROL:")) {
				// For exactly "CONTROL:" the previous cEstacion is kept but still written to the
				// settings and the field.
				if (cTexto.trim().length() > 8) {
					// The substring is taken on the trimmed text, as the prefix check is.
					String cControl = cTexto.trim().toUpperCase().substring(8);
					if (cControl.equals("C")) cEstacion = "0";
					else if (cControl.equals("S")) cEstacion = "1";
					else if (cControl.equals("F")) cEstacion = "2";
					else cEstacion = cControl;
				}
				if (oConfServidor != null) oConfServidor.setcEstacion(cEstacion);
				txtEstacion.setText(cEstacion,TextView.BufferType.EDITABLE);
			} else {
				// "123;4567" gives two parts, so the card field gets "4567" and nTipoId -1, which
				// cambiar raises to 0 (card number). "4567" gives one part and nTipoId 0, which
				// cambiar raises to 1 (text input). ";" splits into no parts, so the field is
				// cleared and nTipoId is left unchanged before cambiar.
				String[] cas = cTexto.split(";");
				String cT = "";
				if (cas.length > 1) {
					cT = cas[1];
					nTipoId = -1;
				} else if (cas.length > 0) {
					cT = cas[0];
					nTipoId = 0;
				}
				cambiar(cT);
				// The generator holds native resources; it is released once the beep has sounded.
				final ToneGenerator gen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				gen.startTone(ToneGenerator.TONE_PROP_BEEP2);
				// The generator holds native resources: it is released once the beep has sounded.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						gen.release();
					}
				}, 1000);

				// Passes false so the scanned values stay on screen after being added.
				clicBotonAnadir(false);
				// Only QR reads chain a new scan after one second; NFC reads wait for the next
				// tag.
				if (bLeidoQR)
					new Handler().postDelayed(new Runnable() { // 1 seg
						public void run() {
							clicBotonLeerQR();
						}
					}, 1000);
			}
		}
	}

	/**
	 * Each launcher opens its screen with its own request code; any exception is printed and the
	 * menu returns normally.
	 */
	private void configurar()
	{	    	
		try {
			Intent mainIntent = new Intent(getApplicationContext(),ACambiaParametros.class);
			startActivityForResult(mainIntent,ACTIVITY_CAMBIAPARAMETROS);
		} catch(Exception ex) {
			ex.printStackTrace();
		} 
	}

	private void configurarPuerto()
	{	    	
		try {
			Intent mainIntent = new Intent(getApplicationContext(),APuertoSerieBasico.class);
			startActivityForResult(mainIntent,ACTIVITY_PUERTO);
		} catch(Exception ex) {
			ex.printStackTrace();
		} 
	}

	private void realizarTestConexion()
	{	    	
		try {
			Intent mainIntent = new Intent(getApplicationContext(),ATestConn.class);
			startActivityForResult(mainIntent,ACTIVITY_TESTCONN);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void login()
	{	    	
		try {
			Intent mainIntent = new Intent(getApplicationContext(),ALogin.class);
			startActivityForResult(mainIntent,ACTIVITY_LOGIN);
		} catch(Exception ex) {
			ex.printStackTrace();
		} 
	}

	/**
	 * Moves to the next identifier kind and puts cParametro in the card field. With nTipoEvento 3
	 * the cycle is 0, 1, 2, 0; otherwise it is 0, 1, 0. Each kind sets its own label and input
	 * type (numeric for 0 and 2, text for 1).
	 */
	private void cambiar(String cParametro)
	{	    	
		try {
			String cMensaje;

			cMensaje = oApp.getString(R.string.SIC_ML00001); // txtSiCard

			nTipoId++;

			if ((nTipoId >= 3 && nTipoEvento == 3) || (nTipoId >= 2 && nTipoEvento != 3))
				nTipoId = 0;

			if (nTipoId==0)
			{
				cMensaje = oApp.getString(R.string.SIC_ML00001); // txtSiCard
				txtSiCard.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if (nTipoId==1)
			{
				cMensaje = oApp.getString(R.string.SIC_ML00025);
				txtSiCard.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			else if (nTipoId==2)
			{
				cMensaje = oApp.getString(R.string.SIC_ML00026);
				txtSiCard.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			lblSiCard.setText(cMensaje);
			txtSiCard.setText(cParametro,TextView.BufferType.EDITABLE);

		} catch(Exception ex) {
			ex.printStackTrace();
		} 
	}

	/**
	 * Refreshes nTipoEvento and the station field from the settings, shows the event details when
	 * one is set, and hands the settings to the service; runs on every onResume and after login.
	 */
	private void completarDatosConfiguracionEvento()
	{
		nTipoEvento = oConfServidor.getnTipoEvento();

		if (oConfServidor.getnIdEvento() >= 0) {
			Toast.makeText(oApp.getApplicationContext(),
					"" + oConfServidor.getnIdEvento() + "; " + oConfServidor.getcEvento() + "; " + oConfServidor.getcHIniEvento() + "; " +
							oConfServidor.getnTipoEvento() + "; " + oConfServidor.getnOrigEvento(), Toast.LENGTH_LONG).show();
		}

		txtEstacion.setText(oConfServidor.getcEstacion(),TextView.BufferType.EDITABLE);
		txtEstacion.invalidate();

		LecturaEstacionSIService.setoConfServidor(oConfServidor);
	}	

	/**
	 * Reads the tag's cached NDEF message off the UI thread and returns the text of the first
	 * well-known text record, or null; onPostExecute then processes it on the UI thread.
	 */
	private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

		@Override
		protected String doInBackground(Tag... params) {
			Tag tag = params[0];

			Ndef ndef = Ndef.get(tag);
			if (ndef == null) {
				// NDEF is not supported by this Tag. 
				return null;
			}

			NdefMessage ndefMessage = ndef.getCachedNdefMessage();

			NdefRecord[] records = ndefMessage.getRecords();
			for (NdefRecord ndefRecord : records) {
				if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
					try {
						return readText(ndefRecord);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "Unsupported Encoding", e);
					}
				}
			}

			return null;
		}

		/**
		 * The first payload byte holds the encoding in bit 7 (clear means UTF-8) and the language
		 * code length in its low six bits; the text starts after that byte and the code. With a
		 * first byte of 2 the text starts at offset 3 and is read as UTF-8.
		 */
		private String readText(NdefRecord record) throws UnsupportedEncodingException {

			byte[] payload = record.getPayload();
			String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
			int languageCodeLength = payload[0] & 63;

			return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				procesarLecturaBarrasNFC(result,false);
			}
		}
	}

	/**
	 * Holds the activity through a weak reference so queued service messages do not keep a
	 * destroyed activity alive; CTS and DSR changes are shown as toasts.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LecturaEstacionSI> mActivity;

		public MyHandler(LecturaEstacionSI activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LecturaEstacionSIService.MESSAGE_FROM_SERIAL_PORT:
				String data = (String) msg.obj;

				break;
			case LecturaEstacionSIService.CTS_CHANGE:
				Toast.makeText(mActivity.get(), "CTS_CHANGE",Toast.LENGTH_LONG).show();
				break;
			case LecturaEstacionSIService.DSR_CHANGE:
				Toast.makeText(mActivity.get(), "DSR_CHANGE",Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * The pending intent reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag
	 * arrives through onNewIntent instead of a new instance. The filter accepts only NDEF
	 * text/plain, and the tech list is empty.
	 */
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

		String[][] techList = new String[][]{};

		IntentFilter[] filters = new IntentFilter[1];
		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filters[0].addDataType(MIME_TEXT_PLAIN);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// Turns the checked mime-type exception into an unchecked one, so callers need no
			// handler.
			throw new RuntimeException("Check your mime type.");
		}

		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	}

	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		adapter.disableForegroundDispatch(activity);
	}

	/**
	 * Sends an NDEF text/plain tag, or a tech-discovered tag that lists Ndef, to NdefReaderTask;
	 * any other action, such as a normal launch, is ignored.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

			String type = intent.getType();
			if (MIME_TEXT_PLAIN.equals(type)) {

				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				new NdefReaderTask().execute(tag);

			} else {
				Log.d(TAG, "Wrong mime type: " + type);
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

			// In case we would still use the Tech Discovered Intent
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();
			String searchedTech = Ndef.class.getName();

			for (String tech : techList) {
				if (searchedTech.equals(tech)) {
					new NdefReaderTask().execute(tag);
					break;
				}
			}
		}
	}

}
