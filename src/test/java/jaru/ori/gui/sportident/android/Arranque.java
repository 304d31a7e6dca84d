/*
 * Starts the app through Telefono with NFC present and prints what the main screen shows: its
 * title, the text of seven views, the latest toast if one was raised, and the service's connected
 * flag. It then draws the window into a bitmap and saves it as a PNG. Nothing is asserted, so the
 * run fails only on an exception.
 */
package jaru.ori.gui.sportident.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Arranque de la app en su host: abre la pantalla principal, muestra lo que enseña y guarda
 * una captura en target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Telefono oTelefono = new Telefono();
		LecturaEstacionSI oPantalla = oTelefono.arrancar(true);

		System.out.println("== " + oPantalla.getTitle());
		for (int nId : new int[] { R.id.txtEstacion, R.id.lblSiCard, R.id.txtSiCard, R.id.txtHora,
				R.id.botAnadir, R.id.botLimpiar, R.id.botLeerQR })
			System.out.println(oPantalla.getResources().getResourceEntryName(nId) + ": "
					+ ((TextView) oPantalla.findViewById(nId)).getText());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Servicio conectado: " + LecturaEstacionSIService.SERVICE_CONNECTED);

		// Drawing yields real pixels only because the class runs in NATIVE graphics mode, and the
		// bitmap takes the decor view's laid-out size.
		View oVista = oPantalla.getWindow().getDecorView();
		Bitmap oCaptura = Bitmap.createBitmap(oVista.getWidth(), oVista.getHeight(), Bitmap.Config.ARGB_8888);
		oVista.draw(new Canvas(oCaptura));
		// The target directory must already exist, or opening the stream throws.
		try (FileOutputStream fos = new FileOutputStream("target/pantalla.png")) {
			oCaptura.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Captura: target/pantalla.png");
		oTelefono.apagar();
	}
}
