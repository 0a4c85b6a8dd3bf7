/*
 * Reads device connection details from an NFC tag's NDEF records and packs them into a Parcelable
 * holder. parseNECTag requires text/plain records with the ids ID_EPSON (a version string) and
 * ID_MACADDRESS, and uses MacAddrUtils to derive the SSID and Wi-Fi Direct address from the MAC.
 * For version EPS_V3 it takes the password from a PASS record; otherwise it generates one from the
 * MAC. It then reads any Android application record. A missing or mistyped required record makes
 * it return null.
 */
package com.epson.documentscan.util;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public class NfcUtils {
    private static final String MIME_TEXTPLAIN = "text/plain";
    private static final String ID_EPSON = "EPSON";
    private static final String VER_EPS_V3 = "EPS_V3";
    private static final String ID_PASS = "PASS";
    private static final String ID_MACADDRESS = "MAC_ADDRESS";
    private static final String ID_CL = "CL";
    private static final String TYPE_ANDROID_COM_PKG = "android.com:pkg";


    /**
     * Only the first NDEF message in the intent is examined, and the array must hold at least one
     * message when the extra is present.
     */
    public static EpsonNfcConnectInfo parseNECTag(Intent intent) {

        NdefMessage ndefMessage = null;
        Parcelable[] epsonNfcRecords =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        //Epson checker
        if (epsonNfcRecords == null) {
            return null;
        }

        NfcUtils.EpsonNfcConnectInfo connectInfo = new NfcUtils.EpsonNfcConnectInfo();
        ndefMessage = (NdefMessage) epsonNfcRecords[0];
        // Records are matched by their id field, not by their type.
        NdefRecord record = NfcUtils.getNdefRecord(ndefMessage, ID_EPSON);

        if (record == null){
            return null;
        }

        if (isCheckTypeNotTextPlain(record)) {
            return null;
        }
        // The payload decodes with the platform default charset; only an exact "EPS_V3" selects
        // the password carried on the tag.
        String type = new String(record.getPayload());

        //MAC_ADDRESS
        record = NfcUtils.getNdefRecord(ndefMessage, ID_MACADDRESS);
        if (record == null){
            return null;
        }
        if (isCheckTypeNotTextPlain(record)){
            return null;
        }
        String macAddress = new String(record.getPayload());
        connectInfo.macAdress = macAddress.toUpperCase(Locale.US);
        // The raw payload, not the upper-cased copy, is passed on; the hex parsing there accepts
        // either case.
        connectInfo.macAdressP2P = MacAddrUtils.getMacAddressP2P(macAddress);
        connectInfo.ssid = MacAddrUtils.getSSIDFromMacAddress(macAddress);

        if (type.equals(VER_EPS_V3)) {
            //If it is V3, PASS
            record = NfcUtils.findNdefMessage(ID_PASS.getBytes(), ndefMessage);
            if (record == null){
                return null;
            }
            if (isCheckTypeNotTextPlain(record)){
                return null;
            }
            connectInfo.password = new String(record.getPayload());

        } else {
            //Otherwise the password is generated from the MAC address.

            record = NfcUtils.getNdefRecord(ndefMessage, ID_CL);
            // A CL value of 1 or more selects the digits-only table, so payload "2" gives a
            // numeric password. An absent, mistyped or non-numeric record, or a value below 1 such
            // as "0" or "x", selects the 35-character table.
            boolean isClV1 = false;
            if (record != null && !isCheckTypeNotTextPlain(record)){
                try{
                    int cl = Integer.parseInt(new String(record.getPayload()));
                    if (cl >= 1){
                        isClV1 = true;
                    }
                } catch (NumberFormatException e) {

                }
            }
            if (isClV1){
                connectInfo.password = MacAddrUtils.getPassFormMacAddress(macAddress, MacAddrUtils.acCharacterTblPassphraseCL1);
            }
            else {
                connectInfo.password = MacAddrUtils.getPassFormMacAddress(macAddress, MacAddrUtils.acCharacterTblPassphrase);
            }
        }

        // Null when the message has no Android application record.
        connectInfo.aarPackageName = getAARPackageName(ndefMessage);

        return connectInfo;
    }

    /**
     * True unless the record is a MIME record whose type is exactly "text/plain", so "text/plain;
     * charset=utf-8" also counts as not plain text.
     */
    private static boolean isCheckTypeNotTextPlain(NdefRecord record) {

        if (NdefRecord.TNF_MIME_MEDIA != record.getTnf()
                || !Arrays.equals(MIME_TEXTPLAIN.getBytes(), record.getType())) {
            return true;
        }
        return false;
    }

    private static NdefRecord getNdefRecord(NdefMessage ndefMessage, String id) {
        return NfcUtils.findNdefMessage(
                id.getBytes(),
                ndefMessage
        );
    }

    /**
     * A linear scan that returns the first record whose id bytes match, so with duplicate ids the
     * earliest wins; null if none match.
     */
    public static NdefRecord findNdefMessage(byte[] target, NdefMessage ndefMessage) {

        NdefRecord [] records = ndefMessage.getRecords();
        for(NdefRecord record : records){
            if (Arrays.equals(target, record.getId())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Returns the payload of the first external-type record of type "android.com:pkg", decoded as
     * a package name string, or null.
     */
    public static String getAARPackageName(NdefMessage ndefMessage){
        NdefRecord[] ndefRecords = ndefMessage.getRecords();
        for (NdefRecord record : ndefRecords){
            if (NdefRecord.TNF_EXTERNAL_TYPE == record.getTnf()
                    && Arrays.equals(TYPE_ANDROID_COM_PKG.getBytes(),record.getType())) {
                return new String(record.getPayload());
            }
        }
        return null;
    }

    /**
     * Parcelable carrier of the parsed connection details; any field may be null.
     */
    public static class EpsonNfcConnectInfo implements Parcelable{
        public String macAdress;
        public String macAdressP2P;
        public String ssid;
        public String password;
        public String aarPackageName;

        public EpsonNfcConnectInfo (){

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in the Parcel constructor, so a new field
         * needs the same position in both.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(macAdress);
            dest.writeString(macAdressP2P);
            dest.writeString(ssid);
            dest.writeString(password);
            dest.writeString(aarPackageName);
        }

        private EpsonNfcConnectInfo(Parcel in){
            macAdress = in.readString();
            macAdressP2P = in.readString();
            ssid = in.readString();
            password = in.readString();
            aarPackageName = in.readString();
        }

        /**
         * Required by the Parcelable contract so the system can recreate instances from a Parcel.
         */
        public static final Parcelable.Creator<EpsonNfcConnectInfo> CREATOR
                = new Parcelable.Creator<EpsonNfcConnectInfo>() {
            public EpsonNfcConnectInfo createFromParcel(Parcel in) {
                return new EpsonNfcConnectInfo(in);
            }

            public EpsonNfcConnectInfo[] newArray(int size) {
                return new EpsonNfcConnectInfo[size];
            }
        };
    }

}
