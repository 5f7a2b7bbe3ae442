/*
 * Stand-in de la librería del fabricante Epson (pnpdll): no hay impresora aquí. El puerto es un
 * archivo "COMn" en el directorio de trabajo; cada línea enviada se agrega a ese archivo.
 * Sólo las funciones que llama com.bravedex.printer.epson.EpsonPrint; cada una responde "OK" o
 * "ER". Ver ../../shared/STANDINS.md.
 */
#include <stdio.h>
#include <unistd.h>

static FILE *puerto = NULL;

const char *PFabrepuerto(const char *numero)
{
	char nombre[64];

	snprintf(nombre, sizeof nombre, "COM%s", numero);
	if (puerto != NULL || access(nombre, F_OK) != 0)
		return "ER";
	puerto = fopen(nombre, "a");
	return puerto != NULL ? "OK" : "ER";
}

const char *PFAbreNF(void)
{
	return puerto != NULL ? "OK" : "ER";
}

const char *PFLineaNF(const char *texto)
{
	if (puerto == NULL || fprintf(puerto, "%s\n", texto) < 0 || fflush(puerto) != 0)
		return "ER";
	return "OK";
}

const char *PFCierraNF(void)
{
	return puerto != NULL ? "OK" : "ER";
}

const char *PFcierrapuerto(void)
{
	if (puerto == NULL)
		return "ER";
	fclose(puerto);
	puerto = NULL;
	return "OK";
}
