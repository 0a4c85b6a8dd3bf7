/*
 * Carries the connect type, IP address, MAC address and trimmed model name of a discovered Device
 * as a Parcelable so it can be put in a Bundle. The fields start as 0 and empty strings and are
 * filled from the Device by setDeviceInfo. writeToParcel and the private Parcel constructor both
 * use the order byte, IP, MAC, model name, and CREATOR calls that constructor when a Bundle is
 * read back.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

import com.epson.enaclib.Device;

/*
    説明：Bundleで使う構造体です。スキャナデバイス情報を格納します
 */
class ScannerDeviceInfo implements Parcelable {
        public byte deviceConnectType; //接続形態(ENACLibのDevice.getConnectType)
        public String deviceIPAddress; //IPアドレス(ENACLibのDevice.getIPAddress)
        public String deviceMACAddress; //MACアドレス(ENACLibのDevice.getMACAddress)
        public String deviceModelName; //ModelName(ENACLibのDevice.getModelName)

        /* コンストラクタ */
        ScannerDeviceInfo(Device scDevice) {
            /* 初期化 */
            deviceConnectType = 0;
            // These defaults stay in place when the constructor is given a null Device.
            deviceIPAddress = "";
            deviceMACAddress = "";
            deviceModelName = "";

            setDeviceInfo(scDevice);
        }

        public void setDeviceInfo(Device scDevice) {
            // A null Device leaves the current values unchanged; the strings taken from the Device
            // may themselves be null.
            if (scDevice != null) {
                String modelName = scDevice.getModelName();
                if (modelName != null) {
                    //トリムします
                    modelName = modelName.trim();
                }

                //デバイス情報を保存
                deviceConnectType = scDevice.getConnectType();
                deviceIPAddress = scDevice.getIPAddress();
                deviceMACAddress = scDevice.getMACAddress();
                deviceModelName = modelName;
            }
        }

        //以下、implements Parcelableに関するメソッド
        //Parcelableオブジェクトとして、Bundleに内包可能とするために必要になります。
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        //注->書き込む順番と、読み込む順番は一致させましょう。
        public void writeToParcel(Parcel out, int flags) {
            out.writeByte(deviceConnectType); //接続形態(ENACLibのDevice.getConnectType)
            out.writeString(deviceIPAddress); //IPアドレス(ENACLibのDevice.getIPAddress)
            out.writeString(deviceMACAddress); //MACアドレス(ENACLibのDevice.getMACAddress)
            out.writeString(deviceModelName); //ModelName(ENACLibのDevice.getModelName)
        }

        //Parcelableオブジェクトを生成するメンバーです。
        public static final Creator<ScannerDeviceInfo> CREATOR
                = new Creator<ScannerDeviceInfo>() {
            public ScannerDeviceInfo createFromParcel(Parcel in) {
                return new ScannerDeviceInfo(in);
            }

            public ScannerDeviceInfo[] newArray(int size) {
                return new ScannerDeviceInfo[size];
            }
        };

        /*
            publicなコンストラクタではありません。Parcelableからインスタンスを生成するためのコンストラクタです。
            注->書き込む順番と、読み込む順番は一致させましょう。
         */
        private ScannerDeviceInfo(Parcel in) {
            // Reads must follow the writeToParcel order exactly, or each field receives another
            // field's value.
            deviceConnectType = (byte) in.readByte(); //接続形態
            deviceIPAddress = in.readString(); //IPアドレス
            deviceMACAddress = in.readString();
            deviceModelName = in.readString();
        }
    }
