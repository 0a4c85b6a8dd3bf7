/* Replacement for the maker's document location library: the state of one deskew pass. */
package com.epson.lib.esdtr;

public class ESDTR_SkewObject {
    int width;
    int height;
}
