/*
 * Kinds of structured content a parsed barcode result can carry.
 */
package com.dallaria.hasty.lib.zxing.client.result;

public enum ParsedResultType {
   ADDRESSBOOK,
   EMAIL_ADDRESS,
   PRODUCT,
   URI,
   TEXT,
   GEO,
   TEL,
   SMS,
   CALENDAR,
   WIFI,
   ISBN,
   VIN
}
