/*
 * Stand-in de la librería del fabricante Bixolon (tfhka): no hay impresora aquí. El puerto es un
 * archivo con su nombre ("COM3") en el directorio de trabajo; cada comando enviado se agrega a
 * ese archivo como una línea. Sólo lo que llama com.bravedex.printer.bixolon.Bixolon.
 * Ver ../../../shared/STANDINS.md.
 */
package tfhka;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Tfhka {

	/**
	 * Último estado de la impresora, en palabras
	 */
	public String Estado = "Puerto cerrado";

	private String puerto;

	private Writer salida;

	public Tfhka(String puerto) {
		this.puerto = puerto;
	}

	/**
	 * Abre el puerto: el archivo del puerto debe existir
	 */
	public boolean OpenFpctrl(String puerto) {
		CloseFpctrl();
		this.puerto = puerto;
		try {
			if (!new File(puerto).isFile()) {
				Estado = "No hay impresora en el puerto " + puerto;
				return false;
			}
			salida = new FileWriter(puerto, true);
			Estado = "Puerto " + puerto + " abierto";
			return true;
		} catch (IOException e) {
			Estado = "Error al abrir el puerto " + puerto + ": " + e.getMessage();
			return false;
		}
	}

	/**
	 * @return si el puerto está abierto
	 */
	public boolean ReadFpStatus() {
		return salida != null;
	}

	public boolean SendCmd(String comando) throws PrinterExeption {
		if (salida == null) {
			Estado = "Puerto cerrado";
			return false;
		}
		try {
			salida.write(comando + "\n");
			salida.flush();
			Estado = "Comando enviado";
			return true;
		} catch (IOException e) {
			Estado = "Error al enviar el comando";
			throw new PrinterExeption("Error al enviar el comando al puerto " + puerto, e);
		}
	}

	public void CloseFpctrl() {
		if (salida == null) {
			return;
		}
		try {
			salida.close();
			Estado = "Puerto cerrado";
		} catch (IOException e) {
			Estado = "Error al cerrar el puerto " + puerto;
		}
		salida = null;
	}
}
