/*
 * PDF417 compaction modes: AUTO plus the text, byte and numeric modes.
 */
package com.dallaria.hasty.lib.zxing.pdf417.encoder;

public enum Compaction {
   AUTO,
   TEXT,
   BYTE,
   NUMERIC
}
