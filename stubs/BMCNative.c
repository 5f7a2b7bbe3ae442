/*
 * Stand-in de la librería nativa BMCNative de la impresora BMC Camel: no hay impresora aquí.
 * El puerto es un archivo con su nombre ("COM2") en el directorio de trabajo; cada comando
 * enviado se agrega a ese archivo. Las funciones JNI de com.bravedex.printer.bmc.BMCCamel;
 * distinto de 0 es éxito, 0 es fallo. Ver ../../shared/STANDINS.md.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static FILE *puerto = NULL;

JNIEXPORT jlong JNICALL Java_com_bravedex_printer_bmc_BMCCamel_OpenFpctrl(JNIEnv *env, jobject yo, jstring nombre)
{
	const char *archivo;

	if (puerto != NULL)
		return 0;
	archivo = (*env)->GetStringUTFChars(env, nombre, NULL);
	if (archivo == NULL)
		return 0;
	if (access(archivo, F_OK) == 0)
		puerto = fopen(archivo, "a");
	(*env)->ReleaseStringUTFChars(env, nombre, archivo);
	return puerto != NULL;
}

JNIEXPORT jlong JNICALL Java_com_bravedex_printer_bmc_BMCCamel_SendCmd(JNIEnv *env, jobject yo, jlong status, jlong error, jstring contenido)
{
	const char *comando;
	int escrito;

	if (puerto == NULL)
		return 0;
	comando = (*env)->GetStringUTFChars(env, contenido, NULL);
	if (comando == NULL)
		return 0;
	escrito = fprintf(puerto, "%s\n", comando) >= 0 && fflush(puerto) == 0;
	(*env)->ReleaseStringUTFChars(env, contenido, comando);
	return escrito;
}

JNIEXPORT jlong JNICALL Java_com_bravedex_printer_bmc_BMCCamel_CloseFpctrl(JNIEnv *env, jobject yo)
{
	if (puerto == NULL)
		return 0;
	fclose(puerto);
	puerto = NULL;
	return 1;
}
