/*
 * Package-private contract for a Data Matrix mode that encodes into a shared context.
 */
package com.dallaria.hasty.lib.zxing.datamatrix.encoder;

interface Encoder {
   int getEncodingMode();

   void encode(EncoderContext context);
}
