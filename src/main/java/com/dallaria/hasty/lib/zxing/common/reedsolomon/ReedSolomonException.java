/*
 * Checked exception carrying a message about a Reed-Solomon failure.
 */
package com.dallaria.hasty.lib.zxing.common.reedsolomon;

public final class ReedSolomonException extends Exception {
   public ReedSolomonException(String message) {
      super(message);
   }
}
