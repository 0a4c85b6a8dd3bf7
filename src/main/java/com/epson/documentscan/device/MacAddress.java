package com.epson.documentscan.device;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * A scanner's MAC address. It is kept in registed_scanner.bin with its ScannerInfo.
 */
public class MacAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] mAddress;

    /**
     * @param address the address in hex digits, with or without separators
     */
    public MacAddress(String address) {
        String digits = address.replaceAll("[^0-9A-Fa-f]", "");
        mAddress = new byte[digits.length() / 2];
        for (int i = 0; i < mAddress.length; i++) {
            mAddress[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
    }

    /**
     * @param separator put between the bytes, e.g. ":" or ""
     * @return the address in upper-case hex digits
     */
    public String getString(String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mAddress.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(String.format(Locale.US, "%02X", mAddress[i] & 0xff));
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && Arrays.equals(mAddress, ((MacAddress) o).mAddress);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mAddress);
    }
}
