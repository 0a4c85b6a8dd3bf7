/*
 * Callback that receives progress as an index out of a total.
 */
package com.epson.documentscan.dataaccess;

public interface SaveProgress {
    void updateProgress(int index, int total);
}
