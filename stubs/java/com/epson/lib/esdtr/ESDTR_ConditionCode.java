/* Replacement for the maker's document location library: the detail of a failed call. */
package com.epson.lib.esdtr;

public class ESDTR_ConditionCode {
    public int Code;
}
