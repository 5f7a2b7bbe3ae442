/*
 * Sends a text file, line by line, to a printer through three native functions from the BMCNative
 * library, which is loaded when the class is initialized. print opens the port and sends each line
 * prefixed with "800 ", then sends "810 " once all lines succeed. The finally block closes the
 * port on every path. The native results are read as plain numbers: nonzero from opening means
 * success, and zero from a send means failure.
 */
package com.bravedex.printer.bmc;

import com.bravedex.printer.AbstractFiscalPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BMCCamel extends AbstractFiscalPrinter{
	
	static{
		// If the library cannot be loaded, class initialization fails and no instance can be
		// built.
		System.loadLibrary("BMCNative");
	}
	
	public BMCCamel(String puertoCOM) {
		super(puertoCOM);
	}
	
	private native long OpenFpctrl(String puerto);
	private native long SendCmd(long status, long error, String contenido);
	private native long CloseFpctrl();
	
	@Override
	public void print(String nombreArchivo) throws Exception {
		BufferedReader reader = null;
		
		
		try {
			reader = new BufferedReader(new FileReader(new File(nombreArchivo)));
			
			String linea = null;
			boolean error = false;

			long resultadoApertura = abrePuertoImpresora();
			
			if(resultadoApertura != 0){
				while(!error && (linea=reader.readLine()) != null){
					long resultado = enviaComando("800 " + linea);

					if(resultado == 0){
						error= true;
						throw new Exception("Error al imprimir en la impresora BMCCamel. Puerto [" + getPuertoCOM() + "]. Estatus: " + resultado);						
					}
				}
				//cierra...
				enviaComando("810 ");
			} else {
				throw new Exception("Error al abrir el puerto en la impresora BMC. Puerto [" + getPuertoCOM() + "].");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			throw new Exception("Error al imprimir el voucher. No se encuentra el archivo de voucher. " + nombreArchivo, e);
		}catch(IOException e){
			e.printStackTrace();
			
			throw new Exception("Error accediendo al archivo del voucher " + nombreArchivo, e); 
		}finally{
			try{
				if(reader != null){
					reader.close();
				}
			} catch(IOException ex){
				ex.printStackTrace();
			}

			// Closing is attempted even when opening returned 0 or the file was missing.
			cierraPuertoImpresora();
        }
	}
	
	public long abrePuertoImpresora(){
		return OpenFpctrl(getPuertoCOM());
	}
	
	public long cierraPuertoImpresora(){
		return CloseFpctrl();
	}
	
	public long enviaComando(String contenido){
		long status = 0;
		long error = 0;
		
		// Both status and error are passed in as 0.
		return SendCmd(status, error, contenido);
	}
}
