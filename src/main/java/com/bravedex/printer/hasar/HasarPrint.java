/*
 * Prints a text file on a Hasar fiscal printer, one line per packet, through a native library
 * mapped with JNA, inside the printer's non-fiscal document mode. print opens the file first, then
 * opens the port, switches to EPSON protocol, initializes the device and opens non-fiscal mode
 * before sending lines. Every native call after opening the port uses the handler it returned, and
 * a negative native response becomes an exception. The flags puertoAbierto and modoNoFiscalAbierto
 * record what is open, so the finally block closes only those, non-fiscal mode before the port.
 */
package com.bravedex.printer.hasar;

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

public class HasarPrint extends AbstractFiscalPrinter {

	private static final Logger log = Logger.getLogger(HasarPrint.class);
	/**
	 * Set once OpenComFiscal returns a non-negative handler and cleared on close; print closes the
	 * port only while it is true.
	 */
	boolean puertoAbierto = false;
	/**
	 * True between a successful "H" packet and a successful close, so print sends the close packet
	 * only when the mode was opened.
	 */
	boolean modoNoFiscalAbierto = false;
	/**
	 * Extra sends allowed for a line after its first failure, giving three attempts in all.
	 */
	private int INTENTOS_IMPRESION = 2;
	/**
	 * Port handler from OpenComFiscal, passed to every later native call that takes one; it stays
	 * 0 until the port opens.
	 */
	private int handler = 0;
	/**
	 * Native results below this are errors; zero and any positive value count as success.
	 */
	private final int RESPUESTA_OK = 0;
	
	public interface CLibrary extends Library {
		/**
		 * The library loads when this field is first read, which happens in print after the
		 * constructor has set jna.library.path; on Windows it is winfis32, elsewhere the C library
		 * named "c".
		 */
		CLibrary HasarPrinter = Native.loadLibrary((Platform.isWindows() ? "winfis32" : "c"), CLibrary.class);
		
		public int VersionDLLFiscal();
		public int OpenComFiscal(int puerto, int handler);
		public void CloseComFiscal(int handler);
		public int InitFiscal(int handler);
		public int UltimaRespuesta(int handler, String Buffer);
		public int UltimoStatus(int handler, short s1, short s2);
		public int CambiarVelocidad(int handler, long Velocidad);
		public int MandaPaqueteFiscal(int handler, String paquete);
		public int SetModoEpson();
	}
	
	public HasarPrint(String puertoCOM) {
		super(puertoCOM);
		try {
			String rutaDLL = System.getProperty("jna.library.path", System.getProperty("java.library.path"));
			log.info("Estableciendo ruta de carga [jna.library.path] en " + rutaDLL);
			// Keeps a jna.library.path already set, as main does; else copies java.library.path into
			// it so the native library is found in the same directories as other native code.
			System.setProperty("jna.library.path", rutaDLL);
		} catch (Exception e) {
			log.error("Error estableciendo ruta de carga de librería jna", e);
		}
	}
	
	@Override
	public void print(String nombreArchivo) throws Exception {
		Thread.sleep(500);
		BufferedReader reader = null;
		// Set once every line has printed; only then does a failure closing the non-fiscal mode
		// reach the caller, so it never replaces the error of a line.
		boolean impreso = false;
		
		log.info("Iniciando impresión del contenido del archivo [" + nombreArchivo + "]");
		try {
			// The file is opened before the port, so a missing file fails with
			// FileNotFoundException without touching the printer.
			reader = new BufferedReader(new FileReader(new File(nombreArchivo)));
			
			String linea = null;
			boolean error = false;
			
			// Abrir puerto de comunicación con la impresora
			abrirPuertoImpresora();
			
			// Establecer modo EPSON
			setModoEpson();
			
			// Iniciar dispositivo
			iniciarImpresora();
			
			// Apertura de modo no fiscal
			abrirModoNoFiscal();
			
			// Se recorren las líneas del archivo con el cual se va a generar el documento no fiscal
			log.info("Iniciando impresión");
			// The first line that still fails after its retries throws, leaving later lines
			// unsent, while the finally block still closes the mode and the port.
			while (!error && (linea = reader.readLine()) != null) {
				if (log.isDebugEnabled()) {
					log.debug("Enviando a impresora linea [" + linea + "]");
				}
				imprimirLinea(linea);

			}
			impreso = true;
			
		} catch (FileNotFoundException e) {
			log.error("Error al imprimir el voucher. No se encuentra el archivo de voucher. " + nombreArchivo);
			throw new Exception("Error al imprimir el voucher. No se encuentra el archivo de voucher. " + nombreArchivo, e);
		} catch (IOException e) {
			log.error("Error accediendo al archivo del voucher " + nombreArchivo);
			throw new Exception("Error accediendo al archivo del voucher " + nombreArchivo, e);
		} catch (Exception e) {
			log.error("Ha ocurrido un error. Mensaje [" + e.getMessage() + "]", e);
			throw e;
		} finally {
			// Cierre del archivo, del modo no fiscal y del puerto
			try{ if (reader != null) reader.close(); } catch (IOException ex) {ex.printStackTrace();}
			// Closing the non-fiscal mode runs before closing the port because it needs the open
			// handler; its failure is printed, and thrown only after the port is closed.
			Exception errorModoNoFiscal = null;
			try{ if (modoNoFiscalAbierto) cerrarModoNoFiscal(); } catch (Exception e) {e.printStackTrace(); errorModoNoFiscal = e;}
			
			if (puertoAbierto)
				cerrarPuertoImpresora();
			if (impreso && errorModoNoFiscal != null) throw errorModoNoFiscal;
		}		
	}

	/**
	 * Iniciar la impresora
	 * */
	private int iniciarImpresora() throws Exception {
		int respuesta = RESPUESTA_OK;
		
		log.info("Iniciando impresora Hasar");
		// Acts on the handler from abrirPuertoImpresora, so it must run after the port is open.
		respuesta = CLibrary.HasarPrinter.InitFiscal(handler);
		if (respuesta < RESPUESTA_OK) {
			log.error("Error iniciando impresora Hasar");
			throw new Exception("Ha ocurrido un error iniciando la impresora Hasar. Respuesta [" + respuesta + "].");
		}
		
		log.info("Impresora inicializada");
		return respuesta;
	}
	
	private int setModoEpson() throws Exception {
		int respuesta = RESPUESTA_OK;
		
		log.info("Estableciendo modo de protocolo EPSON");
		respuesta = CLibrary.HasarPrinter.SetModoEpson();
		if (respuesta < RESPUESTA_OK) {
			log.error("Error establecer el modo de protocolo EPSON");
			throw new Exception("Error establecer el modo de protocolo EPSON. Respuesta [" + respuesta + "].");
		}
		
		return respuesta;
	}
	
	/**
	 * Abrir puerto de comunicación
	 */
	private int abrirPuertoImpresora() throws Exception {
		
		log.info("Abriendo puerto de impresora [" + this.getPuertoCOM() + "]");
        // Passes 0 as the handler argument and keeps the returned value as the new handler; with
        // port "COM3", OpenComFiscal gets 3.
        handler = CLibrary.HasarPrinter.OpenComFiscal(this.getNumPort(), 0);
		
		if (handler < 0) {
			log.error("Error al abrir el puerto en la impresora Hasar. Puerto [" + this.getPuertoCOM() + "].");
			throw new Exception("Error al abrir el puerto en la impresora Hasar. Puerto [" + this.getPuertoCOM() + "].");
		}
		
		puertoAbierto = true;
		log.info("Puerto COM" + this.getNumPort() + " abierto");

		return handler;
	}
	
	/**
	 * Imprimir una línea en el documento
	 */
	private int imprimirLinea(String texto) throws Exception {
		int intentos = 0;
		boolean seguir = true;
		int respuesta;
		
		do {
			// The packet is "I", ASCII 28 (file separator), then the text; a null or empty line
			// becomes one space so the packet always carries a text field.
			respuesta = CLibrary.HasarPrinter.MandaPaqueteFiscal(handler, "I" + Character.toString((char) 28) + (texto != null && !texto.equals("") ? texto : " "));
			
			if (respuesta < RESPUESTA_OK) {
				// Trace of three failures: intentos goes 0 to 1 with a pause, 1 to 2 with a pause,
				// then the third failure meets the limit of 2 and throws.
				if (intentos == INTENTOS_IMPRESION) {
					log.error("Ha ocurrido un error imprimiendo la linea [" + texto + "] respuesta [" + respuesta + "]");
					throw new Exception("Ha ocurrido un error imprimiendo la linea [" + texto + "] respuesta [" + respuesta + "]");
				}
				
				intentos++;
				log.info("No fue posible imprimir la línea, haciendo pausa de 800 ms para un nuevo intento. Intento [" + intentos + "]");
				Thread.sleep(800);
			}
			else {
				seguir = false;
			}
		} while (seguir);
		
		return respuesta;
	}
	
	/**
	 * Abrir el modo no fiscal
	 */
	private int abrirModoNoFiscal() throws Exception {
		int intento = 1;
		boolean seguir = true;
		int respuesta = RESPUESTA_OK;
		
		log.info("Abriendo modo no fiscal...");
		do {
			respuesta = CLibrary.HasarPrinter.MandaPaqueteFiscal(handler, "H");
			
			if (respuesta < RESPUESTA_OK) {
				// intento starts at 1, so the first negative response throws and the "H" packet is
				// sent once per call.
				if (intento == 1) {
					log.error("Ha ocurrido un error abriendo la modalidad de impresión no fiscal. Respuesta [" + respuesta + "]");
					throw new Exception("Ha ocurrido un error abriendo la modalidad de impresión no fiscal");					
				}
				
				intento++;
				log.info("No fue posible abrir el modo no fiscal, haciendo pausa de 800 ms para un nuevo intento. Intento [" + intento + "]");
				Thread.sleep(800);
			}
			else {
				seguir = false;
			}			
		} while (seguir);
		
		log.info("Modo no fiscal abierto");
		modoNoFiscalAbierto = true;
		return respuesta;
	}
	
	/**
	 * Cerrar el modo no fiscal
	 */
	private int cerrarModoNoFiscal() throws Exception {
		int intento = 1;
		boolean seguir = true;
		int respuesta = RESPUESTA_OK;
		
		log.info("Cerrando modo no fiscal...");
		do {
			// Sends "J" followed by ASCII 28; as when opening, the first negative response throws,
			// leaving modoNoFiscalAbierto true.
			respuesta = CLibrary.HasarPrinter.MandaPaqueteFiscal(handler, "J" + new String(Character.toChars(28)));
			if (respuesta < RESPUESTA_OK) {
				if (intento == 1) {
					log.error("Ha ocurrido un error intentando cerrar el modo no fiscal. Respuesta [" + respuesta + "]");
					throw new Exception("Ha ocurrido un error intentando cerrar el modo no fiscal. Respuesta [" + respuesta + "]");					
				}
				
				intento++;
				log.info("No fue posible cerrar el modo no fiscal, haciendo pausa de 800 ms para un nuevo intento. Intento [" + intento + "]");
				Thread.sleep(800);
			}
			else {
				seguir = false;
			}
		} while (seguir);
		
		modoNoFiscalAbierto = false;
		log.info("Modo no fiscal cerrado");
		
		return respuesta;
	}
	
	/**
	 * Cerrar el puerto de comunicación con la impresora
	 */
	private String cerrarPuertoImpresora() throws Exception {
		log.info("Cerrando puerto [" + this.getPuertoCOM() + "]");
		// CloseComFiscal returns nothing, so this method always reports "OK" and clears the flag.
		CLibrary.HasarPrinter.CloseComFiscal(handler);
		puertoAbierto = false;
		return "OK";
	}

	/**
	 * Obtener el número del puerto
	 */
    private int getNumPort() throws Exception {
		// A null port yields 0 and a name without "COM" throws; otherwise the text after the first
		// "COM" is parsed, so "COM12" gives 12 and "COMx" fails in parseInt.
		if (this.getPuertoCOM() != null) {
			if (this.getPuertoCOM().indexOf("COM") == -1){
				throw new Exception ("El puerto de conexión no es ningún COM");
			}
			return Integer.parseInt(this.getPuertoCOM().substring(this.getPuertoCOM().indexOf("COM") + 3));
		}
		return 0;
	}
    
    /**
     * Método de entrada main para pruebas 
     */
    public static void main (String[] arg) {
    	System.out.println("arg[0] -> ruta o path del archivo");
    	System.out.println("arg[1] -> Puerto a abrir. Si no se envia se toma por defecto COM1");
    	System.out.println("arg[2] -> Ruta absoluta del directorio donde se encuentra la DLL pnpdll.dll");
    	
    	if (arg == null || arg.length == 0){
    		System.out.println("Debe enviar los argumentos necesarios");
    	}else{
			// Defaults to COM1 when only the file is given or arg[1] is empty.
			String puertoCOM = (arg.length == 1 || arg[1] == null || arg[1].equals("")) ? "COM1" : arg[1];
			
			// Falls back to java.library.path; the constructor keeps this choice.
			String rutaDLL = (arg.length == 1 || arg.length == 2 || arg[2] == null || arg[2].equals("")) ? System.getProperty("java.library.path")  : arg[2];
			System.setProperty("jna.library.path", rutaDLL);
			System.out.println(System.getProperty("jna.library.path"));
			HasarPrint ep = new HasarPrint(puertoCOM);
			try {
				// Errors are printed, not rethrown, so main returns normally after a failed print.
				ep.print(arg[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
	
}
