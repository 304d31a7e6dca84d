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
import android.widget.TextView;

import jaru.red.logic.GestionTransmisiones;
import jaru.red.logic.HiloTransmisiones;

import java.util.Vector;

/**
 * Actividad que comprueba la conexión con el servidor
 * que controla las tarjetas de control.
 */
public class ATestConn extends Activity {
        
    private Button   botProbar;
    private int nRetardo = 500;
    private HiloTransmisiones oTrans = null;
    private Thread oThread;
    public Application oApp = null;
    public Resources oRes = null;
      
    protected static final int GUIUPDATEIDENTIFIER = 0x101;

    /**
     * Obtiene el objeto de transmisión de datos con el servidor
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
        
        setContentView( R.layout.testcon );
        
        try{
            oApp = LecturaEstacionSI.getOApp();
            oRes = LecturaEstacionSI.getORes();
            
        	// Copies the saved server address into the static transmission settings before the
        	// transmission thread is created.
        	GestionTransmisiones.setcServidor( LecturaEstacionSI.getoConfServidor().getcServidor() );
            GestionTransmisiones.setnPuerto( LecturaEstacionSI.getoConfServidor().getnPuerto() );
            GestionTransmisiones.setcServlet( LecturaEstacionSI.getoConfServidor().getcServlet() );
            
            oTrans = new HiloTransmisiones();
            
            try{
            	botProbar = (Button)findViewById( R.id.botProbar );

            	botProbar.setOnClickListener( new View.OnClickListener() {
            		
            		public void onClick( View v ){
            			Vector< Object > vParams = new Vector< Object >();
            			// The request carries only the command name.
            			vParams.addElement( "Test" );

            			oTrans.setvEnvio( vParams );
            			// Each press sends a new test; a press while one is still in flight sends
            			// nothing new.
            			oTrans.start();
                        ((TextView)findViewById( R.id.lblMensaje ) ).setText( oApp.getString( R.string.SIC_ML00021 ) );

            		}
            	});
            }
            catch( Exception ex ){
            }

            oThread = new Thread( new TestConnRun() );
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
    	
    	// onResume also follows onCreate, so the first poller is replaced at once; only one runs
    	// at a time.
    	oThread = new Thread( new TestConnRun() );
    	oThread.start();
    	
     }    
    
    /** Llamado cuando se detiene o se cierra la aplicación */
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    	// Stops the poller so it no longer posts messages after the activity is gone.
    	if( this.oThread != null )
    		oThread.interrupt();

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
    		// Accept and cancel both just close; this screen saves nothing.
    		case R.id.aceptar:

    			finish();
    		break;
    		
    		case R.id.cancelar:
    			finish();
    		break;
    	}
    	
    	return true;
    }
    
 	/**
 	 * Runs on the UI thread; shows the first element of the reply once the transmission marks it
 	 * ready.
 	 */
 	Handler iHandler = new Handler(){
		
		@Override
		public void handleMessage( Message msg ){
			String cRespuesta = "";
			
	        if ( msg.what == GUIUPDATEIDENTIFIER ){
	        	if( oTrans != null ){
	        		if( oTrans.isbResulPreparado() ){
	        			// Assumes a non-empty reply whose first element is a String; anything else
	        			// throws here on the UI thread.
	        			cRespuesta = (String)oTrans.getvRespuesta().elementAt( 0 );
	        			
	                	((TextView)findViewById( R.id.lblMensaje ) ).setText("Result. " + cRespuesta );

	                	// Clearing the flag keeps later ticks from showing the same reply again.
	                	oTrans.setbResulPreparado( false );
	    				oTrans.stop();
	        		}
	        	}
	        }

            super.handleMessage( msg );            
	    }
	};
		
 	/** Implementacion de Runnable sobre las conexiones */
 	class TestConnRun implements Runnable {
 		@Override
 		public void run(){
 			// Loop ends on interrupt; the catch restores the flag that sleep clears so the check
 			// sees it.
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
