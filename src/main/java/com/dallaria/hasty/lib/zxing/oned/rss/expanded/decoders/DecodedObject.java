/*
 * Abstract base for decoded elements, each carrying a position fixed at construction and never
 * changed.
 */
package com.dallaria.hasty.lib.zxing.oned.rss.expanded.decoders;

abstract class DecodedObject {
   private final int newPosition;

   DecodedObject(int newPosition) {
      this.newPosition = newPosition;
   }

   final int getNewPosition() {
      return this.newPosition;
   }
}
