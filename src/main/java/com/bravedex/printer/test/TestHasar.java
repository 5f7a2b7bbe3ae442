/*
 * Runs HasarPrint's test entry point on one fixed voucher file.
 */
package com.bravedex.printer.test;

import com.bravedex.printer.hasar.HasarPrint;

public class TestHasar {
	
	public static void main(String[] arg){
		
		String [] args1 = {"C:\\voucher\\vpos.txt"};
		
		HasarPrint.main(args1);
		
		System.exit(1);
	} 
}
