/*
 * Stand-in de la librería del fabricante Hasar (winfis32): no hay impresora aquí. El puerto es un
 * archivo "COMn" en el directorio de trabajo; cada paquete enviado se agrega a ese archivo tal
 * como llega. Sólo las funciones que llama com.bravedex.printer.hasar.HasarPrint; un número
 * negativo es un fallo. Ver ../../shared/STANDINS.md.
 */
#include <stdio.h>
#include <unistd.h>

static FILE *puerto = NULL;
static int manejador = -1;

int OpenComFiscal(int numero, int handler)
{
	char nombre[32];

	snprintf(nombre, sizeof nombre, "COM%d", numero);
	if (puerto != NULL || access(nombre, F_OK) != 0)
		return -1;
	puerto = fopen(nombre, "a");
	if (puerto == NULL)
		return -1;
	manejador = handler;
	return manejador;
}

static int abierto(int handler)
{
	return puerto != NULL && handler == manejador;
}

int SetModoEpson(void)
{
	return puerto != NULL ? 0 : -1;
}

int InitFiscal(int handler)
{
	return abierto(handler) ? 0 : -1;
}

int MandaPaqueteFiscal(int handler, const char *paquete)
{
	if (!abierto(handler) || fprintf(puerto, "%s\n", paquete) < 0 || fflush(puerto) != 0)
		return -1;
	return 0;
}

void CloseComFiscal(int handler)
{
	if (!abierto(handler))
		return;
	fclose(puerto);
	puerto = NULL;
	manejador = -1;
}
