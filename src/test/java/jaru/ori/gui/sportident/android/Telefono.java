package jaru.ori.gui.sportident.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.felhr.usbserial.LineaSerie;

import jaru.ori.logic.sportident.CRCCalculator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Papel del teléfono en el host: la función NFC, el nivel de batería, y el servicio creado,
 * arrancado y enlazado tras el onCreate de LecturaEstacionSI, como hace el sistema.
 */
public class Telefono {

	public Application oApp;
	public ActivityController<LecturaEstacionSI> oPrincipal;
	public ServiceController<LecturaEstacionSIService> oServicio;

	/**
	 * Abre la pantalla principal con todo su arranque.
	 *
	 * @param bNfc Si el teléfono tiene NFC
	 * @return La pantalla principal
	 */
	public LecturaEstacionSI arrancar(boolean bNfc) {
		oApp = RuntimeEnvironment.getApplication();
		// The NFC feature is set before the activity is built, so onCreate sees it.
		shadowOf(oApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, bNfc);
		// The broadcast is sticky, so receivers registered later in start-up still get level 45 of
		// 50 (90 %).
		oApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));

		oPrincipal = Robolectric.buildActivity(LecturaEstacionSI.class).create();
		// When onCreate finishes the activity, no service is created and oServicio stays null;
		// apagar checks for that.
		if (!oPrincipal.get().isFinishing()) {
			oServicio = Robolectric.buildService(LecturaEstacionSIService.class).create().startCommand(0, 1);
			// The binder is registered before the activity goes past onCreate, so any later
			// bindService gets this service.
			shadowOf(oApp).setComponentNameAndServiceForBindService(
					new ComponentName(oApp, LecturaEstacionSIService.class), oServicio.get().onBind(null));
			oPrincipal.start().resume().visible();
		} else
			oPrincipal.destroy();
		// With 0 ms this runs the main looper once and returns, letting work posted during
		// start-up finish.
		esperar(() -> true, 0);
		return oPrincipal.get();
	}

	/**
	 * Guarda ajustes de la app antes de arrancarla, como si la hubieran dejado así al cerrarla.
	 */
	public static void guardarAjustes(Consumer<SharedPreferences.Editor> oCambios) {
		SharedPreferences.Editor oEditor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(LecturaEstacionSI.PREFS_NAME, Context.MODE_PRIVATE).edit();
		oCambios.accept(oEditor);
		// commit writes synchronously, so the values are visible before the app is started.
		oEditor.commit();
	}

	/**
	 * Enchufa al USB del teléfono una estación SportIdent.
	 */
	public static UsbDevice enchufarEstacion() {
		UsbDevice oDispositivo = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0x800A, 0, 0, 0, "SPORTident",
				"BSM8", "1.0", new UsbConfiguration[0], "1234", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					// The device's serial is read through this reader, which always answers
					// "1234".
					public String getSerial(String cPaquete) {
						return "1234";
					}
				});
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(oDispositivo, true);
		return oDispositivo;
	}

	/**
	 * Conecta una estación por USB y da el permiso como lo da el sistema.
	 *
	 * @return El otro extremo de su línea serie, ya abierta por la app
	 */
	public LineaSerie conectarEstacion() {
		// The line is connected before the broadcasts so it already exists when the app opens the
		// port.
		LineaSerie oLinea = LineaSerie.conectar(enchufarEstacion().getDeviceName());
		oApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// Attach handling runs before the permission arrives, in the order the system sends them.
		esperar(() -> true, 0);
		oApp.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// A baud rate above 0 means the app has opened and configured the port.
		if (!esperar(() -> oLinea.getnBaudios() > 0, 5000))
			throw new AssertionError("La app no abrió el puerto");
		return oLinea;
	}

	/**
	 * Abre desde el menú de la pantalla principal una pantalla de ajustes, hace en ella los
	 * cambios dados, elige la opción dada de su menú y devuelve el resultado a la principal.
	 */
	public void ajustar(int nMenu, Class<? extends Activity> cPantalla, int nOpcion, Consumer<Activity> oCambios) {
		ShadowActivity oSombra = shadowOf(oPrincipal.get());
		oSombra.clickMenuItem(nMenu);
		ShadowActivity.IntentForResult oPeticion = oSombra.getNextStartedActivityForResult();
		// This guards against the menu item opening a different screen from the one expected.
		if (!cPantalla.getName().equals(oPeticion.intent.getComponent().getClassName()))
			throw new AssertionError("Se abrió " + oPeticion.intent.getComponent());
		ActivityController<? extends Activity> oAjustes = Robolectric.buildActivity(cPantalla, oPeticion.intent).setup();
		oCambios.accept(oAjustes.get());
		shadowOf(oAjustes.get()).clickMenuItem(nOpcion);
		if (!oAjustes.get().isFinishing())
			throw new AssertionError("La pantalla de ajustes no se cerró");
		oAjustes.pause().stop().destroy();
		// The main screen always gets RESULT_CANCELED with no data.
		oSombra.receiveResult(oPeticion.intent, Activity.RESULT_CANCELED, null);
		// Runs the work posted by the main screen while it handles the result.
		esperar(() -> true, 0);
	}

	/**
	 * Cierra la pantalla principal y el servicio.
	 */
	public void apagar() {
		// arrancar may already have destroyed the activity, and destroying it twice is not
		// allowed.
		if (!oPrincipal.get().isDestroyed())
			oPrincipal.pause().stop().destroy();
		if (oServicio != null)
			oServicio.destroy();
	}

	/** Trama de la estación: STX, comando, longitud, datos, CRC y ETX. */
	public static byte[] trama(int... aCampos) {
		// Four bytes are added to the fields: STX, two CRC bytes and ETX. For example, 2 fields
		// give 6 bytes.
		byte[] aTrama = new byte[aCampos.length + 4];
		aTrama[0] = 0x02;
		for (int i = 0; i < aCampos.length; i++)
			aTrama[i + 1] = (byte) aCampos[i];
		// The CRC covers the fields only, not STX; its high byte is written first.
		int nCrc = CRCCalculator.crc(Arrays.copyOfRange(aTrama, 1, aCampos.length + 1));
		aTrama[aTrama.length - 3] = (byte) (nCrc >> 8);
		aTrama[aTrama.length - 2] = (byte) nCrc;
		aTrama[aTrama.length - 1] = 0x03;
		return aTrama;
	}

	/**
	 * Atiende la cola principal hasta que se cumpla la condición o pase el tiempo.
	 *
	 * @return Si se cumplió
	 */
	public static boolean esperar(BooleanSupplier oCondicion, long nMilis) {
		// The deadline uses the wall clock, and the looper is always idled at least once, even
		// with 0 ms.
		long nFin = System.currentTimeMillis() + nMilis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondicion.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > nFin)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as not met.
				return false;
			}
		}
	}
}
