/*
 * Abstract one-dimensional writer whose subclasses inherit a default margin of 9.
 */
package com.dallaria.hasty.lib.zxing.oned;

public abstract class UPCEANWriter extends OneDimensionalCodeWriter {
   @Override
   public int getDefaultMargin() {
      return 9;
   }
}
