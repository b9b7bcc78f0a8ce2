/*
 * Callback that receives candidate result points as a scan reports them.
 */
package com.dallaria.hasty.lib.zxing;

public interface ResultPointCallback {
   void foundPossibleResultPoint(ResultPoint point);
}
