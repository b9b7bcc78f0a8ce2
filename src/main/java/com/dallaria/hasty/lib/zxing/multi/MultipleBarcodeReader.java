/*
 * Contract for decoding several barcodes from one BinaryBitmap into an array, with or without
 * hints, reporting failure through NotFoundException.
 */
package com.dallaria.hasty.lib.zxing.multi;

import com.dallaria.hasty.lib.zxing.BinaryBitmap;
import com.dallaria.hasty.lib.zxing.DecodeHintType;
import com.dallaria.hasty.lib.zxing.NotFoundException;
import com.dallaria.hasty.lib.zxing.Result;

import java.util.Map;

public interface MultipleBarcodeReader {
   Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException;

   Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException;
}
