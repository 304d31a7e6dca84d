/*
 * Logs in to the control-card server and records the event it returns in the shared server
 * configuration. onCreate copies host, port and servlet from that configuration into
 * GestionTransmisiones and builds one HiloTransmisiones, which the login button feeds a request
 * carrying user and password. A LoginRun thread posts a message every nRetardo milliseconds, and
 * the handler checks whether the transmission has a prepared result. When it does, the handler
 * parses the six-field reply, shows it and writes it into oConfServidor, which the close menu item
 * hands back to LecturaEstacionSI.
 */
package jaru.ori.gui.sportident.android;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jaru.ori.logic.ConfServidor;
import jaru.red.logic.GestionTransmisiones;
import jaru.red.logic.HiloTransmisiones;

import java.util.Vector;

/**
 * Actividad que hace el inicio de sesión contra el servidor
 * de tarjetas de control.
 */
public class ALogin extends Activity {
    
	/**
	 * Read from LecturaEstacionSI in onCreate; the handler writes the returned event into it and
	 * the close item passes it back.
	 */
	private ConfServidor oConfServidor = null;
	
    private EditText txtUsuario;
    private EditText txtClave;
    private TextView lblMensaje;
    private Button   botLogin;
    /**
     * Milliseconds LoginRun sleeps between polls, so the reply is checked about twice a second.
     */
    private int nRetardo = 500;
    private HiloTransmisiones oTrans = null;
    /**
     * Current polling thread; onResume interrupts it before replacing it, and onDestroy interrupts
     * it.
     */
    private Thread oThread;
    public Application oApp = null;
    public Resources oRes = null;

	/**
	 * Fields parsed from the server reply, reset to these defaults before each parse so a short or
	 * malformed reply keeps "-1" or the values read before the failure.
	 */
	String              cIdEvento = "-1";
	String              cNombre = "";
	String              cHIni = "";
	String              cEstacion = "";
	int                 nTipoEvento = 0;
	int                 nOrigEvento = 0;
	Vector< Object >    vRespuesta = null;

    
    /**
     * Tag shared by LoginRun's messages and the handler's check; messages with any other tag go
     * straight to the superclass.
     */
    protected static final int GUIUPDATEIDENTIFIER = 0x101;

    /**
     * Retorna el objeto responsable de la transmisión de datos con
     * el servidor.
     * 
     * @return Objeto de transmisión de datos con el servidor
     */    
    public HiloTransmisiones getoTrans(){
    	return oTrans;
    }
    
    /**
     * Establece el objeto de transmisión de datos con el servidor
     * 
     * @param oTrans Objeto de transmisión de datos con el servidor
     */
    public void setoTrans( HiloTransmisiones oTrans ){
    	this.oTrans = oTrans;
    }
    
     /** Llamado cuando se crea por primera vez la aplicación */
    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.login );
        
        oConfServidor = LecturaEstacionSI.getoConfServidor();
        
        // Creamos la conexión con los textos de la 
        // aplicación
        txtUsuario = (EditText)findViewById( R.id.txtUsuario );
        txtClave   = (EditText)findViewById( R.id.txtClave );
        lblMensaje = (TextView)findViewById( R.id.lblMensaje );

        try{
            oApp = LecturaEstacionSI.getOApp();
            oRes = LecturaEstacionSI.getORes();
            
        	// The server address is set on GestionTransmisiones before the HiloTransmisiones below
        	// is created.
        	GestionTransmisiones.setcServidor( oConfServidor.getcServidor() );
            GestionTransmisiones.setnPuerto( oConfServidor.getnPuerto() );
            GestionTransmisiones.setcServlet( oConfServidor.getcServlet() );
            
            oTrans = new HiloTransmisiones();
            
            try{
            	// An event id of -1 means no event is stored yet, so the label is cleared;
            	// otherwise it shows id, name and start time.
            	if( oConfServidor.getnIdEvento() == -1 )
            		lblMensaje.setText( "", TextView.BufferType.SPANNABLE );
            	else
                	lblMensaje.setText( oApp.getString( R.string.SIC_ML00023 ) +
                			": " + oConfServidor.getnIdEvento() + "; " +
                			oConfServidor.getcEvento() + "; " + oConfServidor.getcHIniEvento(), 
                			TextView.BufferType.SPANNABLE );
            }
            catch( Exception ex ){
            	ex.printStackTrace();
            }
            
            try{
            	botLogin = (Button)findViewById( R.id.botLogin );

            	botLogin.setOnClickListener( new View.OnClickListener() {
            		
            		public void onClick( View v ){
            			// Request vector: operation name, then user, then password, in that order.
            			Vector< Object > vParams = new Vector< Object >();
            			vParams.addElement( "ComprobarUsuarioMinimo" );
            			vParams.addElement( txtUsuario.getText().toString() );
            			vParams.addElement( txtClave.getText().toString() );

            			oTrans.setvEnvio( vParams );
            			// Each press sends the request again; a press while one is still in
            			// flight sends nothing new.
            			oTrans.start();
                        ((TextView)findViewById( R.id.lblMensaje ) ).setText( oApp.getString( R.string.SIC_ML00021 ) );

            		}
            	});
            }
            catch( Exception ex ){
            }

            // Polling starts here; onResume, which runs after onCreate, interrupts this thread and
            // starts another.
            oThread = new Thread( new LoginRun() );
            oThread.start();

        }
        catch( Exception ex ){
        	ex.printStackTrace();
        }
    }
    
    /** Llamado cuando se vuelve a activar la aplicación */
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	if( this.oThread != null )
    		oThread.interrupt();
    	
    	oThread = new Thread( new LoginRun() );
    	oThread.start();
    	
     }
     
    /** Llamado cuando se detiene o se cierra la aplicación */
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	if( this.oThread != null )
    		oThread.interrupt();

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
    	super.onCreateOptionsMenu( menu );
    	
		MenuInflater oMenu = getMenuInflater();
		oMenu.inflate( R.menu.cerrar , menu );
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ){
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	super.onOptionsItemSelected(item);
    	
    	switch( item.getItemId() ){
    		case R.id.cerrar:
    			// Hands the configuration, with any event set by the handler, back to
    			// LecturaEstacionSI before closing.
    			LecturaEstacionSI.setoConfServidor( oConfServidor );
    			finish();
    		break;
    		
    		default: break;
    	}
    	
    	return true;
    }
    
 	/**
 	 * Created with no Looper argument, the handler binds to the thread constructing the activity,
 	 * the UI thread, so handleMessage may update lblMensaje.
 	 */
 	Handler iHandler = new Handler(){
		
		@Override
		public void handleMessage( Message msg ){
	        if ( msg.what == GUIUPDATEIDENTIFIER ){
	        	if( oTrans != null ){
	        		if( oTrans.isbResulPreparado() ){
	        			cIdEvento = "-1";
	        			cNombre = "";
	        			cHIni = "";
	        			cEstacion = "";
	        			nTipoEvento = 0;
	        			nOrigEvento = 0;

	        			try{
	        				vRespuesta = oTrans.getvRespuesta();
	        				// Reply layout: id, name, start time, type, station, origin, with type
	        				// and origin parsed as ints. Example: if element 3 is "x", parseInt
	        				// throws, so station stays "" and origin stays 0 while id, name and
	        				// start time keep what was read.
	        				cIdEvento = (String)vRespuesta.elementAt( 0 );
	        				cNombre = (String)vRespuesta.elementAt( 1 );
	        				cHIni = (String)vRespuesta.elementAt( 2 );
	        				nTipoEvento = Integer.parseInt( (String)vRespuesta.elementAt( 3 ) );
	        				cEstacion = (String)vRespuesta.elementAt( 4 );
	        				nOrigEvento = Integer.parseInt( (String)vRespuesta.elementAt( 5 ) );

	        			}
	        			catch( Exception ex ){
	        				ex.printStackTrace();
	        			}

	        			// "-1" here means the server sent it or the first element could not be
	        			// read.
	        			if( cIdEvento.equals( "-1" ) )
	        				lblMensaje.setText( oApp.getString( R.string.SIC_MI00000 ) );
	        			else
	        				lblMensaje.setText( oApp.getString( R.string.SIC_ML00023 ) +
	        						": " + cIdEvento + "; " + cNombre + "; " + cHIni + "; " +
	        						nTipoEvento + "; " + nOrigEvento );
	        			
	        			try{
	        				// The id is parsed before any setter, so a non-numeric id throws first
	        				// and the configuration keeps its previous event.
	        				oConfServidor.setnIdEvento( Integer.parseInt( cIdEvento ) );
	        				oConfServidor.setcEvento( cNombre );
	        				oConfServidor.setcHIniEvento( cHIni );
	        				oConfServidor.setnTipoEvento( nTipoEvento );
	        				oConfServidor.setcEstacion( cEstacion );
	        				oConfServidor.setnOrigEvento( nOrigEvento );
	        			}
	        			catch( Exception ex ){
	        				ex.printStackTrace();
	        			}

	        			// Clearing the flag keeps later polls from processing the same reply
	        			// again.
	        			oTrans.setbResulPreparado( false );
	        			oTrans.stop();
	        		}
	        	}
	        }

            super.handleMessage( msg );            
	    }
		
	};
	
 	/** Envía periódicamente al manejador el aviso para comprobar la respuesta del servidor */
 	class LoginRun implements Runnable {

 		public void run(){
 			// The loop ends only by interrupt; sleep clears the interrupt flag when it throws, so
 			// the catch sets it again for the while test to see and the thread exits.
 			while( !Thread.currentThread().isInterrupted() ){
 				Message oMsgIdentifier = new Message();
 				oMsgIdentifier.what = GUIUPDATEIDENTIFIER;
 				iHandler.sendMessage( oMsgIdentifier );
        		try {
        			Thread.sleep( nRetardo );
        		} catch( InterruptedException e ){
        			Thread.currentThread().interrupt();
        		}
 			}
 		}
 		
 	}	
}
