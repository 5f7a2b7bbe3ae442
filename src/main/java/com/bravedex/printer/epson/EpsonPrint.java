/*
 * Prints a text file, line by line, on an Epson printer in non-fiscal mode through a JNA binding
 * to a native library. print opens the port, then the non-fiscal mode, then sends each line,
 * retrying a failed line after 800 ms pauses; any failure is logged and rethrown. The flags
 * puertoAbierto and modoNoFiscalAbierto record what is open, and the finally block uses them to
 * close the mode before the port. Each native call returns a reply string, and anything other than
 * "OK" counts as failure.
 */
package com.bravedex.printer.epson;

import com.bravedex.printer.AbstractFiscalPrinter;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class EpsonPrint extends AbstractFiscalPrinter{
	private static final Logger log = Logger.getLogger(EpsonPrint.class);
	
	private final String RESPUESTA_OK="OK";
	private final String RESPUESTA_ERROR="ER";
	private final String RESPUESTA_TIEMPO_EXCEDIDO="TO";
	
	private String codigoRespuesta;
	
	/**
	 * Set true after a successful open and false after a successful close; as instance state they
	 * carry over between print calls on the same object.
	 */
	boolean puertoAbierto=false;
	boolean modoNoFiscalAbierto=false;
	
	/**
	 * Counts retries after the first try, so a line is sent at most 3 times with two 800 ms pauses
	 * between sends.
	 */
	private int INTENTOS_IMPRESION= 2;
	
	public EpsonPrint(String puertoCOM) {
		super(puertoCOM);
		
    	try {
    		String rutaDLL = System.getProperty("jna.library.path", System.getProperty("java.library.path"));
    		log.info("Estableciendo ruta de carga [jna.library.path] en " + rutaDLL);
			// Keeps a jna.library.path already set, as main does; else makes JNA search the same
			// folders as java.library.path, where the driver DLL is expected. This must run before
			// CLibrary is first used.
			System.setProperty("jna.library.path", rutaDLL);
		} catch (Exception e) {
			log.error("Error estableciendo ruta de carga de librería jna", e);
		}
	}

	@Override
	public void print(String nombreArchivo) throws Exception {
		Thread.sleep(500);
		
		BufferedReader reader = null;
		// Set once every line has printed; only then does a failure closing the non-fiscal mode or
		// the port reach the caller, so it never replaces the error of a line.
		boolean impreso = false;
		
		log.info("Iniciando impresión del contenido del archivo [" + nombreArchivo + "]");
		try {
			reader = new BufferedReader(new FileReader(new File(nombreArchivo)));
			
			String linea 		= null;
			boolean error 		= false;

			// The file is opened before the port, so a missing file fails before the printer is
			// touched.
			abrirPuertoImpresora();
			
			abrirModoNoFiscal();
			
			log.info("Iniciando impresión");
			while(!error && (linea=reader.readLine()) != null){
				if(log.isDebugEnabled())
					log.debug("Enviando a impresora linea [" + linea + "]");
				
				imprimirLinea(linea);
			}
			impreso = true;
		} catch (FileNotFoundException e) {
			log.error("Error al imprimir el voucher. No se encuentra el archivo de voucher. " + nombreArchivo);
			throw new Exception("Error al imprimir el voucher. No se encuentra el archivo de voucher. " + nombreArchivo, e);
		} catch(IOException e){
			log.error("Error accediendo al archivo del voucher " + nombreArchivo);
			throw new Exception("Error accediendo al archivo del voucher " + nombreArchivo, e);
		} catch(Exception e){
			log.error("Ha ocurrido un error. Mensaje [" + e.getMessage() + "]", e);
			throw e;
		} finally {
			try{
				if(reader != null) 
					reader.close();
			} catch(IOException ex){
				ex.printStackTrace();
			}
			
			Exception errorModoNoFiscal = null;
			try {
				// The non-fiscal mode is closed before the port because closing it needs the port
				// still open. A failure here is printed, and thrown only after the port is closed.
				if(modoNoFiscalAbierto)
					cerrarModoNoFiscal();
			} catch (Exception e) {
				e.printStackTrace();
				errorModoNoFiscal = e;
			}

			try {
				if (puertoAbierto) cerrarPuertoImpresora();
			} catch (Exception e) {
				// When this throws, the saved non-fiscal mode error below is dropped and the port
				// error reaches the caller instead.
				if (impreso) throw e;
				e.printStackTrace();
			}
			if (impreso && errorModoNoFiscal != null) throw errorModoNoFiscal;
        }
	}
	
	private String abrirPuertoImpresora() throws Exception{
		log.info("Abriendo puerto de impresora [" + getPuertoCOM() + "]");
		// The driver gets only the number after "COM", for example "3" for "COM3".
		this.codigoRespuesta = CLibrary.EpsonPrinter.PFabrepuerto(getNumPort());
		
		if (!codigoRespuesta.equals(RESPUESTA_OK)) {
			log.error("Error al abrir el puerto en la impresora Epson. Puerto [" + getPuertoCOM() + "].");
			throw new Exception("Error al abrir el puerto en la impresora Epson. Puerto [" + getPuertoCOM() + "].");
		}
		
		// Set only after an OK reply, so a failed open does not mark the port as open.
		puertoAbierto=true;
		
		log.info("Puerto COM" + getNumPort() + " abierto");
		return codigoRespuesta;
	}	
	
	private String imprimirLinea(String texto) throws Exception{
		int intentos 		= 0;
		boolean seguir		= true;
		String codigoRespuesta;
		
		do{
			// A null or empty line is sent as a single space, so blank lines in the file are still
			// sent.
			codigoRespuesta = CLibrary.EpsonPrinter.PFLineaNF((texto!=null && !texto.equals(""))?texto:" ");
			
			if (!codigoRespuesta.equals(RESPUESTA_OK)) {
				// With INTENTOS_IMPRESION at 2, three failed replies in a row throw: intentos goes
				// 0, 1, 2 and this check fires on the third failure.
				if(intentos==INTENTOS_IMPRESION){
					log.error("Ha ocurrido un error imprimiendo la linea [" + texto + "] respuesta [" + codigoRespuesta + "]");
					throw new Exception("Ha ocurrido un error imprimiendo la linea [" + texto + "] respuesta [" + codigoRespuesta + "]");
				}else{
					intentos++;
					log.info("No fue posible imprimir la línea, haciendo pausa de 800 ms para un nuevo intento. Intento [" + intentos + "]");
					Thread.sleep(800);
				}
			}else{
				seguir=false;
			}
		}while(seguir);
		
		return this.codigoRespuesta;
	}
	
	private String abrirModoNoFiscal() throws Exception{
		int intento=0;
		boolean seguir=true;
		String codigoRespuesta;
		
		log.info("Abriendo modo no fiscal...");
		do{
			codigoRespuesta = CLibrary.EpsonPrinter.PFAbreNF();
			
			if (!codigoRespuesta.equals(RESPUESTA_OK)) {
				// Unlike line printing, opening the mode is tried at most twice, with one 800 ms
				// pause.
				if(intento==1){
					log.error("Ha ocurrido un error abriendo la modalidad de impresión no fiscal. Respuesta [" + codigoRespuesta + "]");
					throw new Exception("Ha ocurrido un error abriendo la modalidad de impresión no fiscal");
				}else{
					intento++;
					log.info("No fue posible abrir el modo no fiscal, haciendo pausa de 800 ms para un nuevo intento. Intento [" + intento + "]");
					Thread.sleep(800);
				}
			}else{
				seguir=false;
			}
		}while(seguir);
		
		log.info("Modo no fiscal abierto");
		// Set only after an OK reply, so the finally block in print tries to close the mode only
		// when an open succeeded.
		modoNoFiscalAbierto=true;
		return this.codigoRespuesta;
	}

	private String cerrarModoNoFiscal() throws Exception{
		int intento=0;
		boolean seguir=true;
		String codigoRespuesta;

		log.info("Cerrando modo no fiscal...");
		do{
			codigoRespuesta = CLibrary.EpsonPrinter.PFCierraNF();
			
			if (!codigoRespuesta.equals(RESPUESTA_OK)) {
				if(intento==1){
					log.error("Ha ocurrido un error intentando cerrar el modo no fiscal. Respuesta [" + codigoRespuesta + "]");
					throw new Exception("Ha ocurrido un error intentando cerrar el modo no fiscal. Respuesta [" + codigoRespuesta + "]");
				}else{
					intento++;
					log.info("No fue posible cerrar el modo no fiscal, haciendo pausa de 800 ms para un nuevo intento. Intento [" + intento + "]");
					Thread.sleep(800);
				}
			}else{
				seguir=false;
			}
		}while(seguir);
		
		modoNoFiscalAbierto=false;
		log.info("Modo no fiscal cerrado");
		return this.codigoRespuesta;
	}
	
	private String cerrarPuertoImpresora() throws Exception{
		log.info("Cerrando puerto [" + getPuertoCOM() + "]");
		// Sent even when closing the non-fiscal mode has just failed, since print calls this
		// whenever the port flag is set.
		this.codigoRespuesta = CLibrary.EpsonPrinter.PFcierrapuerto();
		
		if(log.isDebugEnabled())
			log.debug("Codigo de respuesta [" + codigoRespuesta + "]");
		
		if (!codigoRespuesta.equals(RESPUESTA_OK)) {
			log.error("Ha ocurrido un error cerrando el puerto de impresión [" + getPuertoCOM() + "] respuesta [" + codigoRespuesta + "]");
			throw new Exception("Ha ocurrido un error cerrando el puerto de impresión [" + getPuertoCOM() + "]");
		}
		
		// Left true after a failed close, so a later print on the same instance will try to close
		// the port again even if its own open fails.
		puertoAbierto=false;
		
		return this.codigoRespuesta;
	}

	public interface CLibrary extends Library {
		/**
		 * JNA looks up the library, pnpdll on Windows and the C library elsewhere, when this field
		 * is initialized on first use of the interface.
		 */
		CLibrary EpsonPrinter = Native.loadLibrary(Platform.isWindows() ? "pnpdll" : "c", CLibrary.class);
		
		String PFabrepuerto(String file);
		String PFcierrapuerto();
		String PFAbreNF();
		String PFLineaNF(String linea);
		String PFreset();
		String PFCierraNF();
	}
	
	/**
	 * Returns the text after the first "COM": "COM3" gives "3" and "COM10" gives "10". A port
	 * without "COM" throws, and a null port gives "0".
	 */
	private String getNumPort() throws Exception{
		if(getPuertoCOM()!=null){
			if(getPuertoCOM().indexOf("COM")==-1)
				throw new Exception("El puerto de conexión no es ningún COM");
			
			return getPuertoCOM().substring(getPuertoCOM().indexOf("COM")+3);
		}else{
			return "0";
		}
	}
	
	public static void main(String[] arg){
		System.out.println("arg[0] -> ruta o path del archivo");
		System.out.println("arg[1] -> Puerto a abrir. Si no se envia se toma por defecto COM1");
		System.out.println("arg[2] -> Ruta absoluta del directorio donde se encuentra la DLL pnpdll.dll");
		
		if(arg==null || arg.length==0){
			System.out.println("Debe enviar los argumentos necesarios");
		}else{
			// With one argument the port is COM1; with two, the DLL folder falls back to
			// java.library.path. For example, {"v.txt", "COM2"} prints v.txt on COM2.
			String puertoCOM 		= ((arg.length!=1) && (arg[1]!=null) && (!arg[1].equals("")))?arg[1]:"COM1";
			String rutaDLL			= ((arg.length!=1) && (arg.length!=2) && (arg[2]!=null) && (!arg[2].equals("")))?arg[2]:System.getProperty("java.library.path");
			
			System.setProperty("jna.library.path", rutaDLL);
			System.out.println(System.getProperty("jna.library.path"));
			
			// The constructor keeps the jna.library.path set above.
			EpsonPrint ep = new EpsonPrint(puertoCOM);
			
			try {
				ep.print(arg[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
