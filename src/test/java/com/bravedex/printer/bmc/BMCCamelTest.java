/*
 * Runs the same checks for BMCCamel with COM5 as the port file, calling print through the
 * AbstractFiscalPrinter type as a caller would. @After removes the port and voucher files.
 */
package com.bravedex.printer.bmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravedex.printer.AbstractFiscalPrinter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class BMCCamelTest {
	private final Path puerto = Paths.get("COM5");
	private final Path voucher = Paths.get("voucher-bmc.txt");

	@After
	public void borraArchivos() throws Exception {
		Files.deleteIfExists(puerto);
		Files.deleteIfExists(voucher);
	}

	@Test
	public void imprimeCadaLineaYCierraElDocumento() throws Exception {
		Files.createFile(puerto);
		Files.write(voucher, Arrays.asList("TOTAL 10,00", "GRACIAS"));
		AbstractFiscalPrinter impresora = new BMCCamel("COM5");

		impresora.print(voucher.toString());

		// The expected output matches Bixolon's: "800 " before each voucher line, then a closing
		// "810 ".
		assertEquals(Arrays.asList("800 TOTAL 10,00", "800 GRACIAS", "810 "), Files.readAllLines(puerto));
	}

	@Test
	public void fallaSinImpresora() throws Exception {
		Files.write(voucher, Arrays.asList("TOTAL 10,00"));
		// Without the COM5 file the port cannot open, and only this message fragment is checked.
		Exception sinImpresora = assertThrows(Exception.class, () -> new BMCCamel("COM5").print(voucher.toString()));
		assertTrue(sinImpresora.getMessage().contains("Error al abrir el puerto en la impresora BMC"));
	}
}
