/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinterFactory of the Zebra Link-OS SDK (not served by
 * any registry here). The real factory asks the printer for its language; this one does no I/O
 * (a read would wait for ever on a printer that does not answer) and gives a CPCL printer, the
 * language the app writes.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

public final class ZebraPrinterFactory {

	public static ZebraPrinter getInstance(BluetoothConnection connection)
			throws ConnectionException, ZebraPrinterLanguageUnknownException {
		return new ZebraPrinter(connection);
	}
}
