/*
 * Holds seven scan settings as ints and carries them across a Parcel. writeToParcel writes them in
 * a fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

class ScanSettingsParam implements Parcelable {

	//------データ定義------//
	// ※変更・追加する場合はコンストラクタ等の修正も必要です
	public  int  mInputSource = 0;				// 用紙トレイ値
	public  int  mDocumentSize = 0;				// 原稿サイズ値
	public  int  mImageType = 0;				// 画像モード値
	public	int	 mResolutionValue = 0;			// 解像度
	public  int  mFaceMode = 0;					// スキャン面値
	public  int  mOverlapDetection = 0;			// 重送検知設定値
	public  int  mRemoveBlankpaper = 0;			// 白紙除去設定値
	//------データ定義------//
	// パーセル化
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mInputSource);
		out.writeInt(mDocumentSize);
		out.writeInt(mImageType);
        out.writeInt(mResolutionValue);
        out.writeInt(mFaceMode);
		out.writeInt(mOverlapDetection);
        out.writeInt(mRemoveBlankpaper);
	}

	/**
	 * Android uses CREATOR to rebuild instances and typed arrays when unparcelling.
	 */
	public static final Creator<ScanSettingsParam> CREATOR = new Creator<ScanSettingsParam>() {
        // Parcelableから生成
		public ScanSettingsParam createFromParcel(Parcel in) {
			return new ScanSettingsParam(in);
		}

		public ScanSettingsParam[] newArray(int size) {
			return new ScanSettingsParam[size];
		}
	};

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	//----------------------------------------//
	// コンストラクタ
	//----------------------------------------//
	ScanSettingsParam(){ }

	//Parcelでのデータ生成
	private ScanSettingsParam(Parcel parcel) {
		mInputSource = parcel.readInt();
		mDocumentSize = parcel.readInt();
		mImageType = parcel.readInt();
		mResolutionValue = parcel.readInt();
		mFaceMode = parcel.readInt();
		mOverlapDetection = parcel.readInt();
        mRemoveBlankpaper = parcel.readInt();
	}
}
