/*
 * Sends framed commands and reads card memory block by block through a PuertoSerie. It also maps
 * card numbers to card types and to the four-byte form in the card data, converts second counts to
 * and from hh:mm:ss text, and saves or loads card data as raw bytes or serialized objects. In a
 * read, leerTarjeta picks a command from the card's version string and sends it once per block
 * through enviarComando. leerBloqueTarjeta checks each reply's CRC and copies 128 bytes into the
 * static aDatos. crearTarjetaSI sets the version and block count that leerTarjeta relies on.
 * Loading objects accepts only the classes that esClaseAdmitida allows.
 */
package jaru.sid.logic;

import jaru.ori.logic.sportident.CRCCalculator;
import jaru.ser.logic.PuertoSerie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

public class CalculosSportident
{
    /**
     * leerTarjeta sets this array, either new or the card's own, before any block is copied into
     * it, then returns it. leerBloqueTarjeta writes into whatever it holds, so calls running at
     * the same time share it.
     */
    private static byte[] aDatos = null;             //memoria del electrónico

    //Enviar un comando SPI al puerto serie
    public static boolean enviarComando(byte[] aComando, PuertoSerie ps) {
        byte[] aCrc;
        byte[] aTrama;
        boolean bOk = false;

        try {
            if (ps.getBAbierto()) {
                aCrc = CRCCalculator.intToByteArray(CRCCalculator.crc(aComando));

                // Frame layout: 0x02, the command bytes, elements 2 and 3 of the CRC array, then
                // 0x03. So a 3-byte command gives a 7-byte frame.
                aTrama = new byte[aComando.length + 4];
                aTrama[0] = 0x02;

                for (int i = 0; i < aComando.length; i++)
                    aTrama[i + 1] = aComando[i];

                aTrama[aTrama.length - 3] = aCrc[2];
                aTrama[aTrama.length - 2] = aCrc[3];
                aTrama[aTrama.length - 1] = 0x03;

                ps.enviar(aTrama);

                // True only means the frame was passed to enviar. enviar prints write errors
                // instead of reporting them.
                bOk = true;
            }
        }
        catch (Exception e) { }

        return bOk;
    }

    //Crea una clase tarjeta en vase número de tarjeta
    //Asigna los valores correspondientes a la tarjeta dependiendo de su grupo (5, SI, SIAC, ...)
    public static TarjetaSi crearTarjetaSI(byte[] aDatos) {
        // Goes through obtenerNumeroTarjetaDesdeDatosSentencia, so data shorter than four bytes
        // gives number 0 and therefore null.
        return crearTarjetaSI(obtenerNumeroTarjetaDesdeDatosSentencia(aDatos));
    }

    //Crea una clase tarjeta en vase número de tarjeta
    //Asigna los valores correspondientes a la tarjeta dependiendo de su grupo (5, SI, SIAC, ...)
    public static TarjetaSi crearTarjetaSI(int nSerieTarjeta) {
        TarjetaSi tarjeta;

        // Ranges are tested in order and the first match wins. A number outside all of them, such
        // as 0 or 3000000, returns null. Example: 1500000 fails the earlier tests, falls in
        // 1000000..1999999, and becomes a TarjetaSi9 with version "9" and 2 blocks.
        if (nSerieTarjeta >= 1 && nSerieTarjeta <= 465000) {
            tarjeta = new TarjetaSi5();
            tarjeta.setcVersion("5");
            tarjeta.setnBlocks(1);
            tarjeta.setnCardNumberSeries(5);
        } else if (nSerieTarjeta >= 500000 && nSerieTarjeta <= 999999) {
            tarjeta = new TarjetaSi6();
            tarjeta.setcVersion("6");
            tarjeta.setnBlocks(8);
            tarjeta.setnCardNumberSeries(6);
        } else if (nSerieTarjeta >= 0x00FF0000 && nSerieTarjeta <= 0x00FFFFFF) {
            tarjeta = new TarjetaSi6Star();
            tarjeta.setcVersion("6*");
            tarjeta.setnBlocks(8);
            tarjeta.setnCardNumberSeries(6);
        } else if (nSerieTarjeta >= 2000000 && nSerieTarjeta <= 2999999 || nSerieTarjeta >= 35554432 && nSerieTarjeta <= 36554431) {
            tarjeta = new TarjetaSi8();
            tarjeta.setcVersion("8");
            tarjeta.setnBlocks(2);
            tarjeta.setnCardNumberSeries(8);
        } else if (nSerieTarjeta >= 1000000 && nSerieTarjeta <= 1999999 || nSerieTarjeta >= 17777216 && nSerieTarjeta <= 18777215) {
            tarjeta = new TarjetaSi9();
            tarjeta.setcVersion("9");
            tarjeta.setnBlocks(2);
            tarjeta.setnCardNumberSeries(9);
        } else if (nSerieTarjeta >= 4000000 && nSerieTarjeta <= 4999999 || nSerieTarjeta >= 71108864 && nSerieTarjeta <= 72108863) {
            tarjeta = new TarjetaSipCard();
            tarjeta.setcVersion("pCard");
            tarjeta.setnBlocks(2);
            tarjeta.setnCardNumberSeries(9);
        } else if (nSerieTarjeta >= 6000000 && nSerieTarjeta <= 6999999 || nSerieTarjeta >= 106663296 && nSerieTarjeta <= 107663295) {
            tarjeta = new TarjetaSitCard();
            tarjeta.setcVersion("tCard");
            tarjeta.setnBlocks(2);
            tarjeta.setnCardNumberSeries(9);
        } else if (nSerieTarjeta >= 14000000 && nSerieTarjeta <= 14999999 || nSerieTarjeta >= 248881024 && nSerieTarjeta <= 249881023) {
            // The fCard range uses the same class and series as tCard; only the version string
            // tells them apart.
            tarjeta = new TarjetaSitCard();
            tarjeta.setcVersion("fCard");
            tarjeta.setnBlocks(2);
            tarjeta.setnCardNumberSeries(9);
        } else if (nSerieTarjeta >= 7000000 && nSerieTarjeta <= 7999999 || nSerieTarjeta >= 258658240 && nSerieTarjeta <= 259658239) {
            tarjeta = new TarjetaSiSiac();
            tarjeta.setcVersion("10");
            tarjeta.setnBlocks(8);
            tarjeta.setnCardNumberSeries(10);
        } else if (nSerieTarjeta >= 9000000 && nSerieTarjeta <= 9999999 || nSerieTarjeta >= 260658240 && nSerieTarjeta <= 261658239) {
            tarjeta = new TarjetaSiSiac();
            tarjeta.setcVersion("11");
            tarjeta.setnBlocks(8);
            tarjeta.setnCardNumberSeries(11);
        } else if (nSerieTarjeta >= 8000000 && nSerieTarjeta <= 8999999 || nSerieTarjeta >= 259658240 && nSerieTarjeta <= 260658239) {
            // Uses the same class and block count as versions 10 and 11, with series 11.
            tarjeta = new TarjetaSiSiac();

            tarjeta.setcVersion("SIAC");
            tarjeta.setnBlocks(8);
            tarjeta.setnCardNumberSeries(11);
        } else {
            tarjeta = null;
        }

        return tarjeta;
    }

    // para leer un número de tarjeta SI cuando se inserta
    // Obtiene el número de tarjeta a partir de los 4 primeros bytes de los datos de sentencia
    public static int obtenerNumeroTarjetaDesdeDatosSentencia(byte[] aDatosSentencia) {
        int nNumeroTarjeta = 0;

        try {
            int d0, d1, d2, d3;

            d0 = aDatosSentencia[0] & 0xFF;
            d1 = aDatosSentencia[1] & 0xFF;
            d2 = aDatosSentencia[2] & 0xFF;
            d3 = aDatosSentencia[3] & 0xFF;

            // When d0 is 0 and d1 is 2 to 4, d1 is a series prefix worth 100000 each. For example,
            // 0, 2, 26, 43 gives 200000 + 6656 + 43 = 206699. If d1 is above 4, d1..d3 form a
            // 24-bit number, so 0, 9, 39, 192 gives 600000. If d1 is 0 or 1, only d2 and d3 count.
            // When d0 is nonzero, its value is ignored and d1..d3 form the number. An array
            // shorter than four bytes returns 0.
            if (d0 == 0) {
                if (d1 > 1) {
                    if (d1 <= 4)
                        nNumeroTarjeta = d1 * 100000 + d2 * 256 + d3;
                    else
                        nNumeroTarjeta = d1 * 65536 + d2 * 256 + d3;
                }
                else {
                    nNumeroTarjeta = d2 * 256 + d3;
                }

            } else {
                nNumeroTarjeta = d1 * 65536 + d2 * 256 + d3;
            }
        } catch (Exception e) {
        }

        return nNumeroTarjeta;
    }

    /**
     * Obtiene los datos de sentencia a partir del número de tarjeta
     *
     * @param nNumeroTarjeta Número de tarjeta
     * @return Los datos correspondientes a un número de tarjeta del bloque 0
     */
    public static byte[] obtenerDatosSentenciaDesdeNumeroTarjeta(int nNumeroTarjeta)
    {
        int d1, d2, d3;
        byte[] aDatos = new byte[4];
        int nResultado = nNumeroTarjeta, nD0 = 0, nSerie = 0;

        // Reverses obtenerNumeroTarjetaDesdeDatosSentencia for these ranges. Up to 465000 the
        // number is split into series 1 to 4 plus a remainder: 206699 gives remainder 6699 and
        // series 2, stored below as 0, 2, 26, 43. Numbers 500000..999999 and the hex range keep
        // the full value with d0 at 0. The other ranges set only d0; for example, 8000000 becomes
        // 15, 122, 18, 0. A number matching no branch gives four zero bytes.
        if ((nNumeroTarjeta < 1000000) || (nNumeroTarjeta >= 0x00FF0000 && nNumeroTarjeta <= 0x00FFFFFF)) {

            if (nNumeroTarjeta <= 65000) {
                nSerie = 1;
            }
            else if (nNumeroTarjeta <= 265000) {
                nResultado = nNumeroTarjeta - 200000;
                nSerie = 2;
            }
            else if (nNumeroTarjeta <= 365000) {
                nResultado = nNumeroTarjeta - 300000;
                nSerie = 3;
            }
            else if (nNumeroTarjeta <= 465000) {
                nResultado = nNumeroTarjeta - 400000;
                nSerie = 4;
            }
        }
        else if (nNumeroTarjeta >= 1000000 && nNumeroTarjeta <= 1999999) {
            nD0 = 1;
        }
        else if (nNumeroTarjeta >= 2000000 && nNumeroTarjeta <= 2999999) {
            nD0 = 2;
        }
        else if (nNumeroTarjeta >= 4000000 && nNumeroTarjeta <= 4999999) {
            nD0 = 4;
        }
        else if (nNumeroTarjeta >= 6000000 && nNumeroTarjeta <= 6999999) {
            nD0 = 6;
        }
        else if (nNumeroTarjeta >= 7000000 && nNumeroTarjeta <= 9999999) {
            nD0 = 15;
        }
        else if (nNumeroTarjeta >= 14000000 && nNumeroTarjeta <= 14999999) {
            nD0 = 14;
        }
        else {
            nResultado = 0;
        }

        try {
            // Each name is the index of its byte. For example, 1500000 gives d1=22, d2=227, d3=96.
            d1 = nResultado / 65536;
            d2 = (nResultado % 65536) / 256;
            d3 = (nResultado % 65536) % 256;

            //Las tarjetas antiguas llevan la serie en el segundo byte
            if (nNumeroTarjeta < 500000)
                d1 = nSerie;

            aDatos[3] = (byte)d3;
            aDatos[2] = (byte)d2;
            aDatos[1] = (byte)d1;
            aDatos[0] = (byte)nD0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return aDatos;
    }

    /**
     * Fórmula para convertir los segundos y bit de AM en un string horario.
     * 00:00:00 si el valor es incorrecto
     *
     * @param nTiempo Pieza de tiempo en segundos
     * @param nAM Indicador de medio día (cada unidad suma 12 horas)
     * @return Un string con el valor en hora:minuto:segundo
     */
    public static String formatearSegundosEnHora(long nTiempo, int nAM) {
        int nHora, nMinuto, nSegundo;
        String cHora = "00:00:00";

        try {
            // nTiempo is cast to int before dividing. Each nAM unit adds 12 to the hour only, and
            // hours are not wrapped, so 3725 with nAM 0 gives "01:02:05" and with nAM 1 gives
            // "13:02:05".
            nHora = (int)nTiempo / 3600 + 12 * nAM;
            nMinuto = (int)(nTiempo % 3600) / 60;
            nSegundo = (int)(nTiempo % 3600) % 60;

            cHora = (nHora < 10 ? "0" : "") + nHora + ":" + (nMinuto < 10 ? "0" : "") + nMinuto + ":" + (nSegundo < 10 ? "0" : "") + nSegundo;
        }
        catch (Exception e) {}

        return cHora;
    }

    /**
     * Convierte un string horario en segundos para poder calcular tiempo
     *
     * @param cHora String con horario en formato hora:minuto:segundo
     * @return -1 si algo mal va o una cifra >= 0
     */
    public static long formatearHoraEnSegundos(String cHora) {
        int nHora, nMinuto, nSegundo;
        long nSegundosTotal = -1;
        String cTmp;

        if (cHora == null)
            return -1;

        try {
            // A one-digit hour is padded, so "9:05:07" becomes "09:05:07" and returns 9*3600 +
            // 5*60 + 7 = 32707. Any other length returns -1. The separators in the 8-char form are
            // not checked, and a non-numeric part makes parseInt throw, which returns -1.
            if (cHora.length() == 7 && cHora.charAt(1) == ':')
                cHora = "0" + cHora;

            if (cHora.length() == 8) {
                cTmp = cHora.substring(0, 2);
                nHora = Integer.parseInt(cTmp);

                cTmp = cHora.substring(3, 5);
                nMinuto = Integer.parseInt(cTmp);

                cTmp = cHora.substring(6, 8);
                nSegundo = Integer.parseInt(cTmp);

                nSegundosTotal = nHora * 3600 + nMinuto * 60 + nSegundo;
            }
        }
        catch (Exception e) { }

        return nSegundosTotal;
    }

    //Lee todo el contenido de una tarjeta Si
    //Si sale con error devuelve null
    public static byte[] leerTarjeta(TarjetaSi tarjeta, PuertoSerie ps, boolean leerTodo) {
        int nBloque, nPosInicio = 6;
        byte[] aComando = null;
        boolean bError = false;
        // Default input timeout for this read; version 5 uses 1750 instead. nPosInicio is where
        // the 128 data bytes start in each reply: 5 for version 5 and 6 otherwise.
        int nTimeout = 750;

        // With the port closed nothing is read, so no earlier card's memory is returned.
        aDatos = null;
        try {
            if (ps.getBAbierto()) {

                // The version string from crearTarjetaSI picks the command. The version-5 command
                // has only two bytes, so no block number is written into it. A version not listed
                // leaves aComando null; the block-0 read then fails and the method returns null.
                if (tarjeta.getcVersion().equals("5")) {
                    nTimeout = 1750;
                    nPosInicio = 5;
                    aComando = new byte[] {
                            (byte) 0xB1,    //comando
                            0x00,
                    };
                } else if (tarjeta.getcVersion().equals("8") || tarjeta.getcVersion().equals("9")
                        || tarjeta.getcVersion().equals("pCard") || tarjeta.getcVersion().equals("tCard")
                        || tarjeta.getcVersion().equals("fCard")) {
                    nPosInicio = 6;
                    aComando = new byte[] {
                            (byte) 0xEF,
                            0x01,
                            0x00
                    };
                } else if (tarjeta.getcVersion().equals("6") || tarjeta.getcVersion().equals("6*")) {
                    nPosInicio = 6;
                    aComando = new byte[] {
                            (byte) 0xE1,
                            0x01,
                            0x00
                    };
                } else if (tarjeta.getcVersion().equals("10") || tarjeta.getcVersion().equals("11")
                        || tarjeta.getcVersion().equals("SIAC")) {
                    nPosInicio = 6;
                    aComando = new byte[] {
                            (byte) 0xEF,
                            0x01,
                            0x00
                    };
                }

                try { ps.getCanalEntrada().setTimeout(nTimeout); }
                catch (Exception ex) { }

                // A card that already holds an array is filled in place, so the returned array is
                // the card's own. Otherwise a new array of nBlocks*128 bytes is made, so 8 blocks
                // give 1024 bytes.
                if (tarjeta.getaDatos() == null)
                    aDatos = new byte[tarjeta.getnBlocks() * 128];
                else
                    aDatos = tarjeta.getaDatos();

                //Lectura bloque 0
                if (!leerBloqueTarjeta (nPosInicio, 0, aComando, ps))
                    bError = true;

                if (!bError) {
                    // Block 0 has to be read first because the punch count taken from it decides
                    // which blocks go into getaBloques. The loop starts at index 1 of that list. A
                    // failed block does not stop the loop, but any failure turns the result into
                    // null.
                    tarjeta.establecerBloquesParaLeer(leerTodo, tarjeta.obtenerNumeroPicadas(aDatos));   //se determinan los bloques a leer

                    //Lectura resto de bloques
                    for (nBloque = 1; nBloque < tarjeta.getaBloques().length; nBloque++)
                    {
                        if (!leerBloqueTarjeta (nPosInicio, tarjeta.getaBloques()[nBloque], aComando, ps))
                            bError = true;
                    }
                }

                // Sets the input back to the short port timeout so later receive calls do not wait
                // for card replies.
                ps.getCanalEntrada().setTimeout(PuertoSerie.TIMEOUT);
            }
        }
        catch (Exception e) { e.printStackTrace(); aDatos = null; }

        try {
            if (bError)
                aDatos = null;
        }
        catch (Exception ex) { ex.printStackTrace(); aDatos = null; }

        return aDatos;
    }

    //Lee un bloque de datos de la tarjeta
    private static boolean leerBloqueTarjeta (int nPosInicio, int nBloque, byte[] aComando, PuertoSerie ps) {
        byte[] aRespuesta;
        byte[] aCrcRecibido;
        boolean bOk = false;

        try {

            // The block number goes into the third command byte, so one command array serves every
            // block.
            if (aComando.length > 2)
                aComando[2] = (byte) nBloque;

            enviarComando(aComando, ps);

            // With -1 the whole reply frame is read, including CRC and end byte. A reply of the
            // single byte 0x15 counts as a refusal.
            aRespuesta = ps.recibirBytes(-1);

            if (aRespuesta != null && !(aRespuesta.length == 1 && aRespuesta[0] == 0x15)) {
                aCrcRecibido = new byte[4];
                aCrcRecibido[0] = 0x00;
                aCrcRecibido[1] = 0x00;

                // The two bytes before the last one hold the CRC. They fill elements 2 and 3, with
                // 0 and 1 set to zero, matching the layout that enviarComando sends.
                aCrcRecibido[2] = aRespuesta[aRespuesta.length - 3];
                aCrcRecibido[3] = aRespuesta[aRespuesta.length - 2];

                // The CRC covers bytes 1 to length-4 and is compared with the two bytes before the
                // final one. Only a matching block is copied and counts as read.
                bOk = CRCCalculator.byteArrayToInt(aCrcRecibido) == CRCCalculator.crc(Arrays.copyOfRange(aRespuesta, 1, aRespuesta.length - 3));
                // The 128 data bytes start at nPosInicio in the reply and go to nBloque*128 in
                // aDatos, so block 3 fills 384..511.
                if (bOk)
                    for (int j = 0; j < 128; j++)
                        aDatos[nBloque * 128 + j] = aRespuesta[j + nPosInicio];
            }
            else
                bOk = false;
        }
        catch (Exception e) { }

        return bOk;
    }

    //Lee los datos de una tarjeta SI de un fichero en binario
    public static byte[] cargarBytesDesdeFicheroBinario(String cNombreFichero) {
        byte[] aResultado = null;
        File f;
        FileInputStream fis;

        try {
            f = new File(cNombreFichero);
            // The array is sized from the file length and filled by a single read call. For a
            // missing file the length is 0, so an empty array is returned after the exception is
            // printed.
            aResultado = new byte[(int)f.length()];

            fis = new FileInputStream(f);
            fis.read(aResultado);
            fis.close();
        }
        catch (IOException e) { e.printStackTrace(); }

        return aResultado;
    }

    //Guarda los datos de una tarjeta SI en binario
    public static boolean volcarBytesAFicheroBinario(String cNombreFichero, byte[] aDatos, byte[] aDatosBloques) {

        FileOutputStream streamOutput = null;
        boolean bResultado = false;

        try {
            streamOutput = new FileOutputStream(cNombreFichero);

            // The two arrays are written back to back with no separator or length, so the size of
            // the first is needed to split them again. The stream is closed in finally even after
            // a write error.
            streamOutput.write(aDatos);
            streamOutput.write(aDatosBloques);

            bResultado = true;
        }
        catch (IOException e)	{
            e.printStackTrace();
        } finally {
            try {
                if (streamOutput != null)
                    streamOutput.close();
            }
            catch (IOException e) { e.printStackTrace(); }
        }

        return bResultado;
    }

    // CALCULO DE TIEMPO A PARTIR DE SEGUNDOS Y PICO DE TIEMPO AM O PM
    public static long obtenerSegundosDesdeBytes(byte bSegundosAlto, byte bSegundosBajo, int nAM) {

        long nTiempo = 0;

        // 0xEE in both bytes marks a missing time and returns -1. Otherwise the result is high*256
        // + low, plus 43200 per nAM unit. For example, high 0x01, low 0x2C and nAM 1 give 300 +
        // 43200 = 43500.
        if (bSegundosBajo == (byte) 0xEE && bSegundosAlto == (byte) 0xEE)
            nTiempo = -1;
        else {
            nTiempo = ((bSegundosBajo & 0xFF) + (bSegundosAlto & 0xFF) * 256);
            nTiempo += (nAM * 12) * 3600;
        }

        return nTiempo;
    }

    //Carga una tarjeta desde fichero binario
    public static Object cargarContenidoTarjetaDesdeFichero(String cNombreFichero) {
        Object object = null;
        FileInputStream fis = null;
        ObjectInputStream ois;

        try {
            fis = new FileInputStream(cNombreFichero);
            // resolveClass runs for each class descriptor in the stream before objects of that
            // class are built. A class that esClaseAdmitida refuses stops the read with
            // InvalidClassException; this is caught as an IOException and null is returned.
            ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> clase = super.resolveClass(desc);
                    if (!esClaseAdmitida(clase))
                        throw new InvalidClassException(desc.getName(), "Clase no admitida");
                    return clase;
                }
            };
            object = ois.readObject();
            ois.close();
            fis.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        catch (ClassNotFoundException e) { e.printStackTrace(); }
        finally {
            // Closing again in finally covers the paths where readObject threw before the closes
            // above were reached.
            try { if (fis != null) fis.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }

        return object;
    }

    //Clases que pueden formar parte del contenido de una tarjeta guardada
    private static boolean esClaseAdmitida(Class<?> clase) {
        // Arrays are judged by their element type, so String[][] is checked as String.
        while (clase.isArray())
            clase = clase.getComponentType();

        if (clase.isPrimitive())
            return true;

        String cNombre = clase.getName();
        int nPos = cNombre.lastIndexOf('.');
        // Only the exact packages java.lang and java.util are allowed, so java.util.ArrayList
        // passes and classes in java.util.concurrent do not. Any name starting with "jaru."
        // passes, subpackages included.
        String cPaquete = nPos > 0 ? cNombre.substring(0, nPos) : "";

        return cNombre.startsWith("jaru.") || cPaquete.equals("java.lang") || cPaquete.equals("java.util");
    }

    //Guarda una tarjeta SI en binario
    public static boolean volcarContenidoTarjetaAFichero(String cNombreFichero, TarjetaSi objeto) {
        FileOutputStream fos;
        ObjectOutputStream oos;
        boolean bResultado;

        try {
            fos = new FileOutputStream(cNombreFichero);
            oos = new ObjectOutputStream(fos);
            // Writes the whole object graph of the card. A part that is not serializable throws
            // NotSerializableException, an IOException, so false is returned.
            oos.writeObject(objeto);
            oos.close();
            fos.close();
            bResultado = true;
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            bResultado = false;
        }

        return bResultado;
    }
}
