/*
 * Tests EpsonPrint with the port as a file named COM3. Printing writes the voucher lines
 * unchanged, and main takes the native library folder from its third argument. A missing port, a
 * non-COM port and a missing voucher must each fail. Files are deleted after each test.
 */
package com.bravedex.printer.epson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class EpsonPrintTest {
	private final Path puerto = Paths.get("COM3");
	private final Path voucher = Paths.get("voucher-epson.txt");

	@After
	public void borraArchivos() throws Exception {
		Files.deleteIfExists(puerto);
		Files.deleteIfExists(voucher);
	}

	@Test
	public void imprimeCadaLineaYLaVaciaComoEspacio() throws Exception {
		Files.createFile(puerto);
		Files.write(voucher, Arrays.asList("TOTAL 10,00", "", "GRACIAS"));

		new EpsonPrint("COM3").print(voucher.toString());

		// No prefix and no closing line are written, and the empty voucher line arrives as a
		// single space.
		assertEquals(Arrays.asList("TOTAL 10,00", " ", "GRACIAS"), Files.readAllLines(puerto));
	}

	@Test
	public void mainConservaLaCarpetaDeLaDLL() throws Exception {
		Files.createFile(puerto);
		Files.write(voucher, Arrays.asList("GRACIAS"));
		try {
			// The arguments are the voucher, the port and the DLL folder. The property is cleared
			// in finally so that later tests start without it.
			EpsonPrint.main(new String[] {voucher.toString(), "COM3", "dll"});
			assertEquals("dll", System.getProperty("jna.library.path"));
		} finally {
			System.clearProperty("jna.library.path");
		}
	}

	@Test
	public void fallaSinImpresoraConPuertoNoCOMOSinVoucher() throws Exception {
		Files.write(voucher, Arrays.asList("TOTAL 10,00"));
		Exception sinImpresora = assertThrows(Exception.class, () -> new EpsonPrint("COM3").print(voucher.toString()));
		assertTrue(sinImpresora.getMessage().contains("Error al abrir el puerto en la impresora Epson"));

		Files.createFile(puerto);
		// LPT1 is rejected with this exact message even though the COM3 file now exists.
		Exception noCOM = assertThrows(Exception.class, () -> new EpsonPrint("LPT1").print(voucher.toString()));
		assertEquals("El puerto de conexión no es ningún COM", noCOM.getMessage());

		Exception sinVoucher = assertThrows(Exception.class, () -> new EpsonPrint("COM3").print("no-existe.txt"));
		assertTrue(sinVoucher.getMessage().contains("No se encuentra el archivo de voucher"));
		// Neither failure may write anything to COM3.
		assertEquals(0, Files.size(puerto));
	}
}
