/*
 * Lets the user edit the five serial-port settings kept by LecturaEstacionSI. onCreate copies them
 * into EditTexts through ponerTexto. The accept item of the aceptarcancelar menu reads every field
 * back through leerTexto, stores the text unchecked in that same object, and passes it to
 * LecturaEstacionSI.setoConfPuerto before closing. Cancel closes without writing anything.
 */
package jaru.ori.gui.sportident.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import jaru.ori.logic.PuertoSerieBasico;

/**
 * Actividad que muestra los parametros de configuracion
 * del puerto serie por donde llegan los datos de la estación.
 */
public class APuertoSerieBasico extends Activity {

	private PuertoSerieBasico oConfPuerto = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

		setContentView( R.layout.puertoseriebasico );

		// The settings object comes from LecturaEstacionSI rather than being created here, so the
		// accept branch edits the object that was returned.
		oConfPuerto = LecturaEstacionSI.getoConfPuerto();

		ponerTexto( R.id.txtPuertoCOM, oConfPuerto.getCPuerto() );
		ponerTexto( R.id.txtBaudios, oConfPuerto.getCBaudios() );
		ponerTexto( R.id.txtBitsPalabra, oConfPuerto.getCBitsPalabra() );
		ponerTexto( R.id.txtBitsStop, oConfPuerto.getCBitsStop() );
		ponerTexto( R.id.txtParidad, oConfPuerto.getCParidad() );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		super.onCreateOptionsMenu( menu );

		MenuInflater oMenu = getMenuInflater();
		oMenu.inflate( R.menu.aceptarcancelar , menu );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		super.onOptionsItemSelected( item );

		switch( item.getItemId() ){
			case R.id.aceptar:
				oConfPuerto.setCPuerto( leerTexto( R.id.txtPuertoCOM ) );
				oConfPuerto.setCBaudios( leerTexto( R.id.txtBaudios ) );
				oConfPuerto.setCBitsPalabra( leerTexto( R.id.txtBitsPalabra ) );
				oConfPuerto.setCBitsStop( leerTexto( R.id.txtBitsStop ) );
				oConfPuerto.setCParidad( leerTexto( R.id.txtParidad ) );
				LecturaEstacionSI.setoConfPuerto( oConfPuerto );
				finish();
				break;
			case R.id.cancelar:
				finish();
				break;
		}
		// Returns true for every item, including ids other than the two handled, which are
		// ignored.
		return true;
	}

	/**
	 * Each id passed here and to leerTexto must name an EditText in the puertoseriebasico layout,
	 * or the cast fails.
	 */
	private void ponerTexto( int nId, String cTexto ){
		((EditText)findViewById( nId )).setText( cTexto, TextView.BufferType.EDITABLE );
	}

	private String leerTexto( int nId ){
		return ((EditText)findViewById( nId )).getText().toString();
	}
}
