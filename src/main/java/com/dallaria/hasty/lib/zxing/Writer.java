/*
 * Contract that encodes text into a BitMatrix of a given barcode format and size, optionally
 * steered by hints.
 */
package com.dallaria.hasty.lib.zxing;

import com.dallaria.hasty.lib.zxing.common.BitMatrix;

import java.util.Map;

public interface Writer {
   BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException;

   BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException;
}
