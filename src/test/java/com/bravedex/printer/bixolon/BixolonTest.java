/*
 * Checks Bixolon against a port that is a plain file named COM2 in the working directory. Each
 * test creates or leaves out that file and the voucher, calls print, and then reads back what was
 * written. The @After method deletes both files, so no test sees another's leftovers.
 */
package com.bravedex.printer.bixolon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class BixolonTest {
	private final Path puerto = Paths.get("COM2");
	private final Path voucher = Paths.get("voucher-bixolon.txt");

	@After
	public void borraArchivos() throws Exception {
		Files.deleteIfExists(puerto);
		Files.deleteIfExists(voucher);
	}

	@Test
	public void imprimeCadaLineaYCierraElDocumento() throws Exception {
		Files.createFile(puerto);
		Files.write(voucher, Arrays.asList("TOTAL 10,00", "GRACIAS"));

		new Bixolon("COM2").print(voucher.toString());

		// Each voucher line comes back prefixed with "800 ", then a closing "810 " with empty text
		// is added.
		assertEquals(Arrays.asList("800 TOTAL 10,00", "800 GRACIAS", "810 "), Files.readAllLines(puerto));
	}

	@Test
	public void fallaSinImpresoraOSinVoucher() throws Exception {
		Files.write(voucher, Arrays.asList("TOTAL 10,00"));
		// The COM2 file does not exist yet, so opening the port must fail.
		Exception sinImpresora = assertThrows(Exception.class, () -> new Bixolon("COM2").print(voucher.toString()));
		assertTrue(sinImpresora.getMessage().contains("Error al abrir el puerto en la impresora Bixolon"));

		Files.createFile(puerto);
		Exception sinVoucher = assertThrows(Exception.class, () -> new Bixolon("COM2").print("no-existe.txt"));
		assertTrue(sinVoucher.getMessage().contains("No se encuentra el archivo de voucher"));
		// A missing voucher must fail without writing any command to the port.
		assertEquals(0, Files.size(puerto));
	}
}
