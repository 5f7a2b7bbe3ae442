/*
 * Stand-in de la librería del fabricante Bixolon (tfhka): no hay impresora aquí. Sólo lo que
 * llama com.bravedex.printer.bixolon.Bixolon. Ver ../../../shared/STANDINS.md.
 */
package tfhka;

/**
 * Error de la impresora al enviar un comando.
 */
public class PrinterExeption extends Exception {

	private static final long serialVersionUID = 1L;

	public PrinterExeption(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
