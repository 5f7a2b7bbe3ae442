/*
 * Tests HasarPrint with the port as a file named COM4. A voucher must print as a non-fiscal
 * document. A missing port, a non-COM port and calling main without arguments must each fail.
 * Files are deleted after each test.
 */
package com.bravedex.printer.hasar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class HasarPrintTest {
	/**
	 * This separator is expected between each command letter and its text.
	 */
	private static final String SEPARADOR = Character.toString((char) 28);
	private final Path puerto = Paths.get("COM4");
	private final Path voucher = Paths.get("voucher-hasar.txt");

	@After
	public void borraArchivos() throws Exception {
		Files.deleteIfExists(puerto);
		Files.deleteIfExists(voucher);
	}

	@Test
	public void imprimeUnDocumentoNoFiscal() throws Exception {
		Files.createFile(puerto);
		Files.write(voucher, Arrays.asList("GRACIAS", ""));

		new HasarPrint("COM4").print(voucher.toString());

		// The expected lines are a leading "H", one "I" plus separator for each voucher line (the
		// empty line becomes a space), and a final "J" plus separator with no text.
		assertEquals(Arrays.asList("H", "I" + SEPARADOR + "GRACIAS", "I" + SEPARADOR + " ", "J" + SEPARADOR), Files.readAllLines(puerto));
	}

	@Test
	public void fallaSinImpresoraOConPuertoNoCOMYMainSinArgumentos() throws Exception {
		Files.write(voucher, Arrays.asList("GRACIAS"));
		Exception sinImpresora = assertThrows(Exception.class, () -> new HasarPrint("COM4").print(voucher.toString()));
		assertTrue(sinImpresora.getMessage().contains("Error al abrir el puerto en la impresora Hasar"));

		Files.createFile(puerto);
		Exception noCOM = assertThrows(Exception.class, () -> new HasarPrint("LPT1").print(voucher.toString()));
		assertEquals("El puerto de conexión no es ningún COM", noCOM.getMessage());
		// The rejected LPT1 print leaves COM4 empty.
		assertEquals(0, Files.size(puerto));

		PrintStream consola = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture main's usage message, and finally restores
		// it even if main throws.
		System.setOut(new PrintStream(salida, true));
		try {
			HasarPrint.main(new String[0]);
		} finally {
			System.setOut(consola);
		}
		assertTrue(salida.toString().contains("Debe enviar los argumentos necesarios"));
	}
}
