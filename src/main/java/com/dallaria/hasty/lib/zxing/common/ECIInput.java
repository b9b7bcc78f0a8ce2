/*
 * Indexed character input in which ECI markers may sit among ordinary characters.
 */
package com.dallaria.hasty.lib.zxing.common;

public interface ECIInput {
   int length();

   char charAt(int index);

   CharSequence subSequence(int start, int end);

   boolean isECI(int index);

   int getECIValue(int index);

   boolean haveNCharacters(int index, int n);
}
