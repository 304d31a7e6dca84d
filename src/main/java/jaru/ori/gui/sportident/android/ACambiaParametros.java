package jaru.ori.gui.sportident.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jaru.ori.logic.ConfServidor;

/**
 * Actividad que muestra los parametros de configuracion
 * del servidor que procesará las tarjetas de control.
 */
public class ACambiaParametros extends Activity {
	/**
	 * Muestra si se activa o no la autotransmisión de datos 
	 * del servidor.
	 */
	public CheckBox chkTxDatos;
	
	private ConfServidor oConfServidor = null;
    
     /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.cambiaparametros );
        
        // Creamos la conexion con los controles de la aplicacion
        chkTxDatos = (CheckBox)findViewById( R.id.chkTxDatos );

        // Works on the shared object returned by LecturaEstacionSI, so field edits reach that
        // instance directly; the explicit set back on accept re-registers it.
        oConfServidor = LecturaEstacionSI.getoConfServidor();
        
        // Must run after setContentView and after chkTxDatos is bound, because it looks up the
        // edit fields and sets the checkbox.
        setoConfServidor( oConfServidor );
        
    }
    
    /** Metodo invocado cuando se destruye la actividad */
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
    	super.onCreateOptionsMenu( menu );
    	
    	MenuInflater oMenu = getMenuInflater();
    	oMenu.inflate( R.menu.aceptarcancelar , menu );
    	
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ){
    	return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
    	super.onOptionsItemSelected( item );
    	
    	switch( item.getItemId() ){
    		case R.id.aceptar:
    			// The activity closes even if saving failed, with no message shown.
    			actualizarParametro();
    			finish();
    			break;
    		case R.id.cancelar:
    			finish();
    			break;
    	}
    	return true;
    }
    
    /**
     * Copies the form back into the configuration; a non-numeric port or delay leaves it
     * unchanged.
     */
    private void actualizarParametro(){
    	
        try{
        	// Integer.parseInt throws on empty or non-numeric text; both numbers are parsed before
        	// any setter, so the catch below then leaves every field with its old value.
        	EditText txtEdit = (EditText)findViewById( R.id.txtPuerto );
        	int nPuerto = Integer.parseInt( txtEdit.getText().toString() );
        	txtEdit = (EditText)findViewById( R.id.txtRetardo );
        	int nRetardo = Integer.parseInt( txtEdit.getText().toString() );
        	txtEdit = (EditText)findViewById( R.id.txtServidor );
        	oConfServidor.setcServidor( txtEdit.getText().toString() );
        	oConfServidor.setnPuerto( nPuerto );
        	txtEdit = (EditText)findViewById( R.id.txtServlet );
        	oConfServidor.setcServlet( txtEdit.getText().toString() );
        	oConfServidor.setnRetardo( nRetardo );
        	
        	// Only reached if both numeric fields parsed.
        	oConfServidor.setbTxDatos( chkTxDatos.isChecked() );
        	
			// Skipped when any field fails to parse.
			LecturaEstacionSI.setoConfServidor( oConfServidor );

        }
        catch( Exception ex ){
        	ex.printStackTrace();
        }
        
    }
    
    /**
     * Establece la configuración del servidor.
     * 
     * @param oConfServidor Configuración del servidor
     */
    public void setoConfServidor( ConfServidor oConfServidor ){
    	// Assumes a non-null configuration and the layout already set; a null value makes the next
    	// getter calls throw.
    	this.oConfServidor = oConfServidor;
    	
        EditText txtEdit = (EditText)findViewById( R.id.txtServidor );
        txtEdit.setText( this.oConfServidor.getcServidor(), TextView.BufferType.EDITABLE );
        
        txtEdit = (EditText)findViewById( R.id.txtPuerto );
        // Ints are shown as text so they can be edited and parsed back on accept.
        txtEdit.setText( this.oConfServidor.getnPuerto() + "", TextView.BufferType.EDITABLE );
        
        txtEdit = (EditText)findViewById( R.id.txtServlet );
        txtEdit.setText( this.oConfServidor.getcServlet(), TextView.BufferType.EDITABLE );
        
        txtEdit = (EditText)findViewById( R.id.txtRetardo );
        txtEdit.setText( this.oConfServidor.getnRetardo() + "", TextView.BufferType.EDITABLE );

        if( this.oConfServidor.isbTxDatos() ){
        	chkTxDatos.setChecked( true );
        }
        else {
        	chkTxDatos.setChecked( false );
        }
        	
    }    
}
