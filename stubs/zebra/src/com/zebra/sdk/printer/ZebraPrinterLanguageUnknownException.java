/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException of the Zebra Link-OS SDK
 * (not served by any registry here). The caller catches it around ZebraPrinterFactory.getInstance;
 * this stand-in always takes the printer for a CPCL one, so it is never thrown.
 */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
