/*
 * Constrains Data Matrix symbol shape to square, rectangular, or either.
 */
package com.dallaria.hasty.lib.zxing.datamatrix.encoder;

public enum SymbolShapeHint {
   FORCE_NONE,
   FORCE_SQUARE,
   FORCE_RECTANGLE
}
