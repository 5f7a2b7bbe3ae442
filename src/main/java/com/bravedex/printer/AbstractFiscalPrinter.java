package com.bravedex.printer;

/**
 * Base for fiscal printer drivers: each subclass sends the lines of a text file to the printer
 * attached to the stored COM port.
 */
public abstract class AbstractFiscalPrinter {
	
	/**
	 * Constructor de la clase
	 * @param puertoCOM Puerto de la impresora
	 */
	public AbstractFiscalPrinter(String puertoCOM) {
		this.puertoCOM = puertoCOM;
	}

	/**
	 * Imprime en la terminal físicas el contenido del archivo
	 * @param nombreArchivo
	 * @throws Exception
	 */
	public abstract void print(String nombreArchivo) throws Exception;

	/**
	 * Puerto COM en donde está conectada la impresora 
	 */
	private String puertoCOM;

	/**
	 * @return the puertoCOM
	 */
	public String getPuertoCOM() {
		return puertoCOM;
	}

	/**
	 * @param puertoCOM the puertoCOM to set
	 */
	public void setPuertoCOM(String puertoCOM) {
		this.puertoCOM = puertoCOM;
	}
}
