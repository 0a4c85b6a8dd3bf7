/*
 * Describes one registered scanner: its reply name, optional user-defined name, MAC address, SSID
 * and Wi-Fi Direct flag, serialized inside the saved scanner list. getScannerTypeAndDestination
 * maps the reply name to a type constant plus a destination constant. getScanTypeIndex shifts that
 * sum down to a zero-based type index, which the type checks compare. Equality and hashing use
 * only the MAC address and reply name, which is how the list finds an already registered scanner.
 */
package com.epson.documentscan.device;

import java.io.Serializable;
import java.util.Locale;

public class ScannerInfo implements Serializable {

    /**
     * Kept fixed so saved lists still deserialize; an incompatible class change makes restoring
     * throw an IOException and the list start empty.
     */
    private static final long serialVersionUID = 1L;

    public static final int SCANNER_TYPE_UNKNOWN = 0;
    /**
     * Types are multiples of 256, so a destination constant (1 to 5) can be added in the low bits
     * and removed again by shifting right by 8.
     */
    private static final int SCANNER_TYPE_JIAOZISB = 256;
    private static final int SCANNER_TYPE_CHIGE = 512;
    private static final int SCANNER_TYPE_SUSHI = 768;
    private static final int SCANNER_TYPE_HOTDOG = 1024;
    private static final int SCANNER_TYPE_SHAOMAI = 1280;
    private static final int SCANNER_TYPE_CARAMEL = 1536;

    private int mScannerType = SCANNER_TYPE_UNKNOWN;

    public static final int DESTINATION_TYPE_WW   = 1;
    public static final int DESTINATION_TYPE_AA   = 2;
    public static final int DESTINATION_TYPE_JP   = 3;
    public static final int DESTINATION_TYPE_ASIA = 4;
    public static final int DESTINATION_TYPE_EURO = 5;

    private String mScannerReplayName; // 型名
    private String mUserDefineName; //ワークグループ　本設定はなくなったのでアプリからは変更不可
    private MacAddress mMacAddress;
    private boolean mWifiDirect;
    private String mSsid;

    public ScannerInfo() {
    }

    public ScannerInfo(String name, MacAddress addr) {
        setScannerReplyName(name);
        mMacAddress = addr;
    }

    public void setScannerReplyName(String scannerReplyName) {
        mScannerReplayName = scannerReplyName;
        // Classification is recomputed from the new name each time it is set.
        mScannerType = getScannerTypeIndex();
    }

    public ScannerOparation getScannerOparaion(){
        return new ScannerOparation(this);
    }

    //　型名、仕向地でタイプを返す
    private int getScannerTypeAndDestination() {
        // 0 means no known name matched; it shifts to index -1, which no type check equals.
        int index=0;
        if(mScannerReplayName != null) {
            if(mScannerReplayName.equals("DS-560")) {
                index = SCANNER_TYPE_JIAOZISB + DESTINATION_TYPE_WW;
            } else if(mScannerReplayName.equals("DS-40")) {
                index = SCANNER_TYPE_CHIGE + DESTINATION_TYPE_WW;
            } else if(mScannerReplayName.equals("DS-570W")) {
                index = SCANNER_TYPE_SUSHI + DESTINATION_TYPE_WW;
            } else if(mScannerReplayName.equals("ES-500W") || mScannerReplayName.equals("ES-500WR") || mScannerReplayName.equals("DS-575W")) {
                // These names share the SUSHI type but carry the AA destination. The shift drops
                // the destination, so they still pass isSushi.
                index = SCANNER_TYPE_SUSHI + DESTINATION_TYPE_AA; //グループ変更
            } else if(mScannerReplayName.equals("FF-680W")) {
                index = SCANNER_TYPE_SUSHI + DESTINATION_TYPE_WW;
            } else if(mScannerReplayName.equals("DS-1660W")) {
                index = SCANNER_TYPE_HOTDOG + DESTINATION_TYPE_WW;
            } else if(mScannerReplayName.equals("DS-360W")) {
                index = SCANNER_TYPE_SHAOMAI + DESTINATION_TYPE_WW;
            } else if(mScannerReplayName.equals("ES-300W") || mScannerReplayName.equals("ES-300WR")) {
                index = SCANNER_TYPE_SHAOMAI + DESTINATION_TYPE_AA;
            } else if(mScannerReplayName.equals("ES-60W") || mScannerReplayName.equals("DS-80W") || mScannerReplayName.equals("ES-65WR")) {
                index = SCANNER_TYPE_CARAMEL;
            }
            // RRシリーズはすべてCARAMELに含む形で処理
            if(mScannerReplayName.equals("RR-60") || mScannerReplayName.equals("RR-70W")) {
                index = SCANNER_TYPE_CARAMEL;
            }
        }
        return index;
    }

    // タイプのindexを返す
    public int getScannerTypeIndex() {
        mScannerType = getScannerTypeAndDestination();
        return getScanTypeIndex(mScannerType);
    }

    // タイプを配列index化
    private static int getScanTypeIndex(int type) {
        // Drops the destination in the low byte and makes the index zero-based. For example,
        // SHAOMAI+AA is 1280+2=1282, 1282>>8=5, giving 4; UNKNOWN 0 gives -1.
        int index = type >> 8;
        return index-1;
    }

    // 仕向地
    public boolean isDestinationWW() {
        // Reads the default locale's country code. It returns true for any country other than the
        // US and Canada, including an empty country code.
        String language = Locale.getDefault().getCountry();

        if (!language.equals(Locale.US.getCountry())&&
                !language.equals(Locale.CANADA.getCountry())){
            return true;
        }

        return false;
    }
    // 型名　判定
    public boolean isJiaozi() {
        // Each type check recomputes the type from the current reply name instead of reading a
        // cached value.
        return getScannerTypeIndex() == getScanTypeIndex(SCANNER_TYPE_JIAOZISB);
    }

    public boolean isChige() {
        return getScannerTypeIndex() == getScanTypeIndex(SCANNER_TYPE_CHIGE);
    }

    public boolean isSushi() {
        return getScannerTypeIndex() == getScanTypeIndex(SCANNER_TYPE_SUSHI);
    }

    //　SAPはGroup変更のため
    public boolean isSushiSAP(){
        // Checked by name because this name maps to the same SUSHI type and WW destination as
        // another name, so the type can't tell them apart.
        if("FF-680W".equals(getScannerReplyName())){
            return true;
        }
        return false;
    }

    public boolean isHotdog() {
        return getScannerTypeIndex() == getScanTypeIndex(SCANNER_TYPE_HOTDOG);
    }

    public boolean isShaomai() {
        return getScannerTypeIndex() == getScanTypeIndex(SCANNER_TYPE_SHAOMAI);
    }

    public boolean isCaramel() { return getScannerTypeIndex() == getScanTypeIndex(SCANNER_TYPE_CARAMEL); }

    //***********************************************
    // accessors
    //***********************************************
    public MacAddress getMacAddress() {
        return mMacAddress;
    }

    public String getName() {
        // Prefers the user-defined name, then the reply name, then an empty string, so it never
        // returns null.
        if(mUserDefineName != null) {
            return mUserDefineName;
        }

        if(mScannerReplayName != null) {
            return mScannerReplayName;
        }

        return "";
    }

    public String getSSID() {
        return mSsid;
    }

    public String getScannerReplyName() {
        // Never returns null, unlike the raw field that equals and hashCode use.
        if(mScannerReplayName == null) {
            return "";
        }

        return mScannerReplayName;
    }

    public String getUserDefineName() {
        return mUserDefineName;
    }



    public boolean getWifiDirect() { return mWifiDirect; }

    public void setMacAddress(MacAddress macAddress) {
        mMacAddress = macAddress;
    }

    public void setSSID(String ssid) { mSsid = ssid; }

    public void setUserDefineName(String userDefineName) {
        mUserDefineName = userDefineName;
    }

    public void setWifiDirect(boolean isWifiDirect) { mWifiDirect = isWifiDirect; }


    //***********************************************
    // Overrides
    //***********************************************
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals so equal objects hash alike; SSID, Wi-Fi Direct and
        // the user-defined name are ignored.
        result = prime * result + ((mMacAddress == null) ? 0 : mMacAddress.hashCode());
        result = prime * result + ((mScannerReplayName == null) ? 0 : mScannerReplayName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain ScannerInfo.
        if (getClass() != obj.getClass())
            return false;
        ScannerInfo other = (ScannerInfo) obj;
        if (mMacAddress == null) {
            if (other.mMacAddress != null)
                return false;
        } else if (!mMacAddress.equals(other.mMacAddress))
            return false;
        if (mScannerReplayName == null) {
            if (other.mScannerReplayName != null)
                return false;
        } else if (!mScannerReplayName.equals(other.mScannerReplayName))
            return false;
        return true;
    }
}
