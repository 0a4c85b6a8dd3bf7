/*
 * Extracts MAC addresses from device ID strings and derives Wi-Fi Direct connection details from
 * them: an SSID, a Wi-Fi Direct variant of the address, and an eight-character password. Addresses
 * travel as 12-character hex strings, and the two helpers at the end convert them to and from
 * six-byte arrays. The password hashes the reversed address bytes followed by a fixed salt with
 * MD5, then maps digest bytes onto a character table.
 */
package com.epson.documentscan.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MacAddrUtils {

    private static final int LENGTH_MAC_ADRESS = 6;
    private static final int LENGTH_STR_MAC_ADRESS = LENGTH_MAC_ADRESS * 2;
    private static final int EPS_MACADRESS_POS = 1;
    private static final int EPS_NETID_POS = 4;
    private static final String EPS_PID_SEP = "#";
    /**
     * Escaped because String.split treats its argument as a regular expression.
     */
    private static final String EPS_NETID_SEP = "\\?";
    private static final String PREFIX_SSID = "DIRECT-";
    private static final int LENGTH_PASSWORD = 8;
    private static final int SUFIX_SSID_INDEX = 4;

    /**
     * 35 characters; digest bytes are reduced modulo this length.
     */
    static final char acCharacterTblPassphrase[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z'
    };

    static final char acCharacterTblPassphraseCL1[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    };

    // placeholder salt; the real 20-byte salt must be supplied
    private static final byte password_seed_salt[] = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    };


    /**
     * Splits on "#", takes the fifth field, splits that on "?" and returns the part after the
     * first "?" in upper case, so the example gives "001122334455". Any missing piece, or a null
     * input, yields null.
     */
    public static String getMacAddressFromPrinterId(String printerId) {
        if (printerId != null) {
            //P1#serialnumber#EPSON L355 Series#EPUSB/NONBIDI!EPUSB/NONBIDI#EPNET/ESensor?001122334455
            String[] macAdressElems =
                    printerId.split(EPS_PID_SEP);
            if (macAdressElems.length > EPS_NETID_POS) {
                String[] macAdressElems2 =
                        macAdressElems[EPS_NETID_POS].split(EPS_NETID_SEP);
                if (macAdressElems2.length > EPS_MACADRESS_POS) {
                    return macAdressElems2[EPS_MACADRESS_POS].toUpperCase(Locale.US);
                }
            }
        }
        return null;
    }

    /**
     * Returns the upper-cased text between the first and second "?", or null when there is no "?"
     * or nothing follows it, since split drops trailing empty strings.
     */
    public static String getMacAddressFromScannerId(String scannerId) {
        if (scannerId != null) {
            String[] printerIdMacAdress = scannerId.split(EPS_NETID_SEP);
            if (printerIdMacAdress.length > 1){
                return printerIdMacAdress[1].toUpperCase(Locale.US);
            }
        }
        return null;
    }

    /**
     * Drops the first four hex characters; throws if macAdress is null or shorter than four
     * characters.
     */
    static String getSSIDFromMacAddress(String macAdress) {
        //ex.) 001122334455 -> DIRECT-22334455
        return PREFIX_SSID + macAdress.substring(SUFIX_SSID_INDEX).toUpperCase(Locale.US);
    }

    static String getPassFormMacAddress(String macAdress, char[] acCharacterTblPass) {
        StringBuffer stringBufferPass = new StringBuffer();
        byte[] abtMacAdressBuff = getMacAdressBytes(macAdress);


        // The hash input is the six address bytes in reverse order, followed by the whole salt.
        byte[] abt_source = new byte[LENGTH_MAC_ADRESS + password_seed_salt.length];


        for (int i = 0; i < LENGTH_MAC_ADRESS; i++) {
            abt_source[i] = abtMacAdressBuff[LENGTH_MAC_ADRESS - 1 - i];
        }
        System.arraycopy(password_seed_salt, 0, abt_source, LENGTH_MAC_ADRESS, password_seed_salt.length);


        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(abt_source);
            byte[] abtDigest = md.digest();

            // Only the first eight of the sixteen MD5 bytes are used. Each is read as 0..255 and
            // taken modulo the table size: byte 0xC8 is 200, giving index 25 ('q') in the
            // 35-character table and index 0 ('0') in the digit table.
            for (int i = 0; i < LENGTH_PASSWORD; i++) {
                int nCurValue = abtDigest[i] & 0xff;
                int nMax = acCharacterTblPass.length;
                int nIndex = nCurValue % nMax;
                stringBufferPass.append(acCharacterTblPass[nIndex]);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If MD5 is unavailable, nothing was appended, so an empty password is returned.
        return stringBufferPass.toString();
    }

    static String getMacAddressP2P(String macAdress) {
        byte[] abtMacAddres = getMacAdressBytes(macAdress);

        // Sets the locally administered bit of the first byte and flips the top bit of the fifth
        // byte, so "001122334455" becomes "02112233C455".
        abtMacAddres[0] = (byte) (abtMacAddres[0] | (byte) 0x02);
        abtMacAddres[4] = (byte) (abtMacAddres[4] ^ (byte) 0x80);
        return getMacAdressStr(abtMacAddres);
    }

    static byte[] getMacAdressBytes(String macAdress) {
        ByteBuffer macAdressBufferBytes = ByteBuffer.allocate(LENGTH_MAC_ADRESS);
        // A string of any other length leaves six zero bytes; a non-hex pair throws
        // NumberFormatException.
        if (macAdress.length() == LENGTH_STR_MAC_ADRESS) {
            for (int i = 0; i < LENGTH_STR_MAC_ADRESS; i += 2) {
                macAdressBufferBytes.put(
                        (byte) Integer.parseInt(macAdress.substring(i, i + 2), 16)
                );
            }
        }
        return macAdressBufferBytes.array();
    }

    static String getMacAdressStr(byte[] abtMacAdressBuffer){
        StringBuffer stringBuffer = new StringBuffer();
        for(int i=0;i<abtMacAdressBuffer.length;i++){
            // Each byte becomes two upper-case hex digits, so the output is twice as long as the
            // array.
            stringBuffer.append(String.format("%02x", abtMacAdressBuffer[i]).toUpperCase(Locale.US));
        }
        return stringBuffer.toString();
    }
}
