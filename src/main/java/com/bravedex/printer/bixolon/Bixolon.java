/*
 * Sends a text file, line by line, to a Bixolon printer through the Tfhka driver built for the
 * given port. print opens the port and reads its status. It then sends each file line prefixed
 * with "800 ", and sends "810 " once all lines succeed; the first failing line ends the job with
 * an exception. On every path the finally block closes the reader and the port, then waits 3.5
 * seconds.
 */
package com.bravedex.printer.bixolon;

import com.bravedex.printer.AbstractFiscalPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import tfhka.PrinterExeption;
import tfhka.Tfhka;

public class Bixolon extends AbstractFiscalPrinter{
	private Tfhka printerDriver;
	
	public Bixolon(String puertoCOM) {
		super(puertoCOM);
		this.printerDriver = new Tfhka(puertoCOM);
	}
	
	@Override
	public void print(String nombreArchivo) throws Exception {
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(new File(nombreArchivo)));
			
			String linea = null;
			boolean error = false;

			boolean puertoAbierto = false;
			
			abrePuertoImpresora();
			// Printing starts only if this status read returns true.
			puertoAbierto = printerDriver.ReadFpStatus(); //Retorna si el puerto está abierto o no
			
			if(puertoAbierto){
				while(!error && (linea=reader.readLine()) != null){
					if(!enviaComando("800 " + linea)){
						error = true;
						throw new Exception("Error al imprimir en la impresora Bixolon. Puerto [" + getPuertoCOM() + "]. Estatus: " +printerDriver.Estado);
					}
				}
	
				// Reached only when every line was sent, because a failed line throws out of the
				// loop.
				enviaComando("810 ");
			} else {
				throw new Exception("Error al abrir el puerto en la impresora Bixolon. Puerto [" + getPuertoCOM() + "]. Estatus: " + printerDriver.ReadFpStatus());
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

			// Runs on every exit path, including when the file was missing and the port was never
			// opened.
			cierraPuertoImpresora();
			
            // The pause comes after closing, so print returns, and main moves to its next port, at
            // least 3.5 seconds later.
            Thread.sleep(3500);
        }
	}
	
	private boolean abrePuertoImpresora(){
		return printerDriver.OpenFpctrl(getPuertoCOM());
	}
	
	private void cierraPuertoImpresora(){
		printerDriver.CloseFpctrl();
	}
	
	private boolean enviaComando(String contenido){
		boolean result = false;
		
		try{
			result = printerDriver.SendCmd(contenido);
			
			if(!result){
				// A failed send reads the status again, but still counts as failed.
				printerDriver.ReadFpStatus();
			}
		}catch(PrinterExeption pex){
			// A driver exception is printed and reported as a failed send rather than thrown.
			pex.printStackTrace();
			result=false;
		}
		
		return result;
	}
	
	public static void main(String[] args){
		// Tries COM1 to COM6 in turn with the same file; a failure on one port is printed and the
		// loop moves on.
		for(int i=1;i<=6;i++){
			try {
				Bixolon bix= new Bixolon("COM" + i);
				bix.print("C:\\sss.txt");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
