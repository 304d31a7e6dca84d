/*
 * Wraps a USB serial device so that bytes can be sent and received one at a time. The caller first
 * hands in the device with setSc, then calls abrir, which opens it synchronously and takes the
 * input stream, the output stream or both, each with the TIMEOUT value. cerrar closes the streams
 * and the device and drops every reference, so a new setSc is needed before opening again. Sending
 * and receiving act only while bAbierto is true. Every receive method pulls single bytes until it
 * reaches a count or an end marker, or until read returns -1.
 */
package jaru.ser.logic;

import com.felhr.usbserial.SerialInputStream;
import com.felhr.usbserial.SerialOutputStream;
import com.felhr.usbserial.UsbSerialDevice;

/**
 * Clase que engloba todo el proceso de lectura/escritura mediante el puerto serie.
 */
public class PuertoSerie
{
    /**
     * Timeout given to each stream that abrir opens. leerTarjeta raises the input timeout for a
     * card read and then sets it back to this value.
     */
    public static final int TIMEOUT = 5;            //5 ms
    /**
     * Capacity of the scratch array in both recibirBytes overloads. If a reply is longer, the
     * store throws, the exception is caught, and the bytes kept so far are returned.
     */
    public final int TAMBUFFER = 500000;

    private UsbSerialDevice sc = null;              //conexión usb
    private int nRetardo = 1000;
    private byte[] aDatos = null;
    private SerialInputStream is = null;            //canal entrada datos
    private SerialOutputStream os = null;           //canal salida datos
    private boolean bAbierto = false;               //si el puerto está abierto o no
    private int nModo = 0;                          //0 lectura, 1 escritura, 2 lectura/escritura

    public PuertoSerie()
    {
        bAbierto = false;
    }
    public boolean getBAbierto() { return bAbierto; }

    public byte[] getADatos() {
        return aDatos;
    }
    public UsbSerialDevice getSc() {
        return sc;
    }

    public void setSc(UsbSerialDevice sc) {
        this.sc = sc;
    }

    public void setNRetardo(int nRetardo) {
        this.nRetardo = nRetardo;
    }

    public SerialInputStream getCanalEntrada() {
        return is;
    }
    public SerialOutputStream getCanalSalida() {
        return os;
    }

    /**
     * Opens the device given through setSc and takes the streams that the mode needs: 0 gives
     * input only, 1 gives output only, 2 gives both. Any other mode opens the device with no
     * stream and still returns true. A null device or a failing open ends in the catch and returns
     * false.
     */
    public boolean abrir(int nModo)
    {
        boolean bResultado = false;

        try
        {
            this.nModo = nModo;

            if (sc.syncOpen())
            {
                if (nModo == 0 || nModo == 2) {
                    is = sc.getInputStream();
                    is.setTimeout(TIMEOUT);
                }

                if (nModo == 1 || nModo == 2) {
                    os = sc.getOutputStream();
                    os.setTimeout(TIMEOUT);
                }

                bAbierto = true;
                bResultado = true;
            }
        }
        catch (Exception e) { bAbierto = false; }

        return bResultado;
    }

    /**
     * Closes input, output and device in that order, then clears all three references. With no
     * device set, it only marks the port closed and returns true. If an exception is thrown, the
     * references stay set and false is returned.
     */
    public boolean cerrar()
    {
        boolean bResultado = false;

        try
        {
            if (sc != null)
            {
                if (getCanalEntrada() != null)
                    getCanalEntrada().close();

                if (getCanalSalida() != null)
                    getCanalSalida().close();

                sc.syncClose();

                is = null;
                os = null;
                sc = null;
            }

            bAbierto = false;
            bResultado = true;
        }
        catch (Exception e) {
            bAbierto = false;
            e.printStackTrace();
        }

        return bResultado;
    }

    /**
     * Acts only while the port is open and an input stream exists. A port opened for output alone
     * is left untouched.
     */
    public void resetear()
    {
        try
        {
            if (bAbierto && getCanalEntrada() != null)
            {
                getCanalEntrada().reset();
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the text with the platform default charset and writes it one byte at a time, then
     * flushes. Nothing is sent while the port is closed. Errors are printed and not thrown, so the
     * caller gets no failure signal.
     */
    public void enviar(String cDatos)
    {
        int i;
        byte[] aBytes;

        try
        {
            if (bAbierto)
            {
                aBytes = cDatos.getBytes();

                for (i = 0; i < aBytes.length; i++)
                    getCanalSalida().write(aBytes[i]);

                getCanalSalida().flush();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void enviar(byte[] aDatos)
    {
        int i;

        try
        {
            if (bAbierto)
            {
                // Masking with 0xFF passes each byte to write(int) as a value from 0 to 255, so
                // (byte)0xB1 is passed as 177.
                for (i = 0; i < aDatos.length; i++)
                    getCanalSalida().write(aDatos[i] & 0xFF);

                getCanalSalida().flush();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Reads up to nTamCarLeer bytes, or with -1 reads until read returns -1. Each byte value from
     * 0 to 255 becomes one char. The result is an empty string when the port is closed or nothing
     * arrives. An exception keeps what was collected so far.
     */
    public String recibir(int nTamCarLeer)
    {
        int devuelto;
        int nCont = 0;
        StringBuffer sbResultado = new StringBuffer ();

        try
        {
            if (bAbierto)
            {
                sbResultado.setLength(0);

                // The count is checked before read, so no byte past the limit is consumed.
                while ((nCont < nTamCarLeer || nTamCarLeer == -1) && (devuelto = getCanalEntrada().read()) != -1)
                {
                    sbResultado.append((char)devuelto);
                    nCont++;
                }
            }
        }
        catch (Exception e) { }

        return sbResultado.toString();
    }

    /**
     * Uses the same stop rule as recibir(int) but returns raw bytes, copied into an array exactly
     * as long as the count read. It returns null when the port is closed or no byte arrived. With
     * -1 it reads until the stream returns -1, which is how leerBloqueTarjeta collects a whole
     * reply.
     */
    public byte[] recibirBytes(int nTamCarLeer)
    {
        int devuelto;
        byte[] aValores = new byte[TAMBUFFER];
        byte[] aResultado = null;
        int nCont = 0;

        try
        {
            if (!bAbierto)
                return null;

            nCont = 0;

            while ((nCont < nTamCarLeer || nTamCarLeer == -1) && (devuelto = getCanalEntrada().read()) != -1)
            {
                aValores[nCont++] = (byte)devuelto;
            }

            if (nCont > 0)
            {
                aResultado = new byte[nCont];

                for (int i = 0; i < nCont; i++)
                    aResultado[i] = aValores[i];
            }
        }
        catch (Exception e)
        {
            // Bytes stored before an exception, including an overflow of TAMBUFFER, are still
            // returned, trimmed the same way.
            if (nCont > 0)
            {
                aResultado = new byte[nCont];

                for (int i = 0; i < nCont; i++)
                    aResultado[i] = aValores[i];
            }
        }

        return aResultado;
    }

    /**
     * Skips bytes until nCaracterInicio appears, then collects from it up to the first later
     * nCaracterFin, keeping both markers. For example, start 2 and end 3 on input 9 2 5 3 7 gives
     * the chars 2 5 3 and leaves 7 unread. If start and end are equal, the first occurrence both
     * opens and closes, so the result is one char.
     */
    public String recibir(int nCaracterInicio, int nCaracterFin)
    {
        int devuelto;
        boolean bFinalIndicador = false;
        boolean bInicioIndicador = false;
        StringBuffer sbResultado = new StringBuffer ();

        try
        {
            if (bAbierto)
            {
                sbResultado.setLength(0);

                while (!bFinalIndicador && (devuelto = getCanalEntrada().read()) != -1)
                {
                    if (nCaracterInicio == devuelto && !bInicioIndicador)
                        bInicioIndicador = true;

                    if (bInicioIndicador)
                        sbResultado.append((char)devuelto);

                    if (nCaracterFin == devuelto && bInicioIndicador)
                        bFinalIndicador = true;
                }
            }
        }
        catch (Exception e) { }

        return sbResultado.toString();
    }

    /**
     * Byte version of recibir(int, int). It returns the bytes from the start marker through the
     * end marker, or what was collected if read returns -1 first. It returns null when the port is
     * closed or no start marker was seen.
     */
    public byte[] recibirBytes(int nCaracterInicio, int nCaracterFin)
    {
        int devuelto;
        boolean bFinalIndicador = false;
        boolean bInicioIndicador = false;
        byte[] aValores = new byte[TAMBUFFER];
        byte[] aResultado = null;
        int nCont = 0;

        try
        {
            if (!bAbierto)
                return null;

            nCont = 0;

            while (!bFinalIndicador && (devuelto = getCanalEntrada().read()) != -1)
            {
                if (nCaracterInicio == devuelto && !bInicioIndicador)
                    bInicioIndicador = true;

                if (bInicioIndicador)
                    aValores[nCont++] = (byte)devuelto;

                if (nCaracterFin == devuelto && bInicioIndicador)
                    bFinalIndicador = true;
            }

            if (nCont > 0)
            {
                aResultado = new byte[nCont];

                for (int i = 0; i < nCont; i++)
                    aResultado[i] = aValores[i];
            }
        }
        catch (Exception e)
        {
            if (nCont > 0)
            {
                aResultado = new byte[nCont];

                for (int i = 0; i < nCont; i++)
                    aResultado[i] = aValores[i];
            }
        }

        return aResultado;
    }
}
