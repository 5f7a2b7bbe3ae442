import com.bravedex.printer.AbstractFiscalPrinter;
import com.bravedex.printer.bmc.BMCCamel;

/**
 * Ejemplo de un llamador: imprime un voucher en una BMC Camel a través de AbstractFiscalPrinter.
 * Argumentos: puerto (COMn) y archivo del voucher.
 */
public class ImprimeBMC {

	public static void main(String[] args) throws Exception {
		// args[0] is the port, args[1] the voucher file; fewer arguments throw
		// ArrayIndexOutOfBoundsException.
		AbstractFiscalPrinter impresora = new BMCCamel(args[0]);
		impresora.print(args[1]);
	}
}
