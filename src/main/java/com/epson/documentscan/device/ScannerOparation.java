package com.epson.documentscan.device;

/**
 * Operations on a registered scanner.
 */
public class ScannerOparation {
    private final ScannerInfo mScannerInfo;

    public ScannerOparation(ScannerInfo scannerInfo) {
        mScannerInfo = scannerInfo;
    }
}
