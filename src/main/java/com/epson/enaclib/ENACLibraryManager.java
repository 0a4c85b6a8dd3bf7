/*
 * Static holder for the ENAC native library's state and version information. The class initializer
 * loads the native library, asks the native side to check it against the Java-side version numbers
 * and the emulator flag, and stores the result as ENACLIBRARY_STATUS. It also builds the version
 * and display strings. The public init, query and terminate methods call their native counterparts
 * only while that status is AVAILABLE. Otherwise they return false or do nothing, so callers never
 * reach an unloaded native method. Nothing in this class changes the status after the initializer
 * has run.
 */
package com.epson.enaclib;

import android.os.Build;

/**
 * EpsonNet Android communication libraryを管理するための Manager クラスです.
 */
public final class ENACLibraryManager {

    /**
     * 正常な状態を示すENACLibraryステータスです.
     */
    public static final int ENACLIBRARY_STATUS_AVAILABLE = 0;

    /**
     * ネイティブライブラリの読み込みでエラーが発生したことを示すENACLibraryステータスです.
     */
    public static final int ENACLIBRARY_STATUS_NATIVELIB_LOAD_ERROR = 1;

    /**
     * ライブラリのバージョンと読み込んだネイティブライブラリのバージョンが違うことを示すENACLibraryステータスです.
     */
    public static final int ENACLIBRARY_STATUS_NATIVELIB_VERSION_MISMATCH = 2;

    /**
     * ライブラリのバイナリとエミュレータ・実機の環境が違うことを示すENACLibraryステータスです.
     */
    public static final int ENACLIBRARY_STATUS_NATIVELIB_ENVIRONMENT_MISMATCH = 3;

    /**
     * ENACLibraryの開発上のビルド番号です.
     */
    private static final int BUILD_NUMBER = 2100;

    /**
     * ENACLibraryの名前です.
     */
    private static final String LIBRALY_NAME = "EpsonNet Android Communication Libraly";

    /**
     * ENACLibraryの描画用の名前です.
     */
    private static final String DISPLAY_NAME;

    /**
     * ENACLibraryのメジャーバージョンです.
     */
    private static final int MAJOR_VERSION = 1;

    /**
     * ENACLibraryのマイナーバージョンです.
     */
    private static final int MINOR_VERSION = 0;

    /**
     * ENACLibraryのリビジョンです.
     */
    private static final int REVISION = 0;

    /**
     * ENACLibraryのステータスです.
     */
    private static int ENACLIBRARY_STATUS;

    /**
     * ENACLibraryのバージョン文字列です.
     */
    private static final String VERSION_STRING;

    // クラス初期化ブロック
    static {
        // Any failure here leaves the status at NATIVELIB_LOAD_ERROR, so every later gated call
        // falls back to false or does nothing.
        try {
            // ネイティブライブラリをロードする.
            System.loadLibrary("ENAC");

            // The native check receives 1, 0, 0, 2100 and the emulator flag. It returns one of the
            // status constants, e.g. VERSION_MISMATCH when the loaded binary was built for
            // different numbers.
            ENACLIBRARY_STATUS = checkENACLibraryStatusNative(getMajorVersion(), getMinorVersion(), getRevision(), getBuildNumber(), isAndroidEmurator());
        } catch (UnsatisfiedLinkError e) {
            // Thrown when the library file cannot be found or loaded, and also when the check
            // method has no native binding.
            ENACLIBRARY_STATUS = ENACLIBRARY_STATUS_NATIVELIB_LOAD_ERROR;
            ENLog.e("static initialization blocks() : loadLibrary() Error." + e);
        } catch (Exception e) {
            ENACLIBRARY_STATUS = ENACLIBRARY_STATUS_NATIVELIB_LOAD_ERROR;
            ENLog.e("static initialization blocks() : loadLibrary() Exception." + e);
        }
        // バージョン文字列・描画用のENACLibrary名の生成
        StringBuffer builderVersionString = new StringBuffer();
        // Produces "1.0.0.2100". toString copies the buffer, so the inserts on the next line leave
        // VERSION_STRING unchanged.
        VERSION_STRING = builderVersionString.append(getMajorVersion() + "." + getMinorVersion() + "." + getRevision() + "." + getBuildNumber()).toString();
        // Each insert goes to position 0, so the name ends up in front of ". Version ", giving the
        // library name followed by ". Version 1.0.0.2100".
        DISPLAY_NAME = builderVersionString.insert(0, ". Version ").insert(0, getLibraryName()).toString();
        ENLog.i("static initialization blocks() : isAndroidEmurator=" + isAndroidEmurator());
        ENLog.i("static initialization blocks() : ENACLIBRARY_STATUS=" + ENACLIBRARY_STATUS);
        ENLog.i("static initialization blocks() : VERSION_STRING=" + VERSION_STRING);
        ENLog.i("static initialization blocks() : DISPLAY_NAME=" + DISPLAY_NAME);
    }

    /**
     * ネイティブレイヤーにてライブラリが初期化されているかどうかを判定します.<br>
     *
     * @return true - 初期化されている, false - 初期化されていない
     */
    public static boolean isInitializeENACLibrary() {
        // The status gate comes first because calling a native method of a library that failed to
        // load would throw UnsatisfiedLinkError.
        if (getENACLibraryStatus() == ENACLIBRARY_STATUS_AVAILABLE) {
            return isInitializeENACLibraryNative();
        }
        return false;
    }

    /**
     * ネイティブレイヤーに対してライブラリを初期化する指示を出します.
     *
     * @return true-成功, false-失敗
     */
    public static boolean initializeENACLibrary() {
        // Returns false both when the library is unusable and when native initialization fails, so
        // callers cannot tell the two apart from this result alone.
        if (getENACLibraryStatus() == ENACLIBRARY_STATUS_AVAILABLE) {
            return initializeENACLibraryNative();
        }
        return false;
    }

    /**
     * ネイティブレイヤーに対してライブラリを終了する指示を出します.
     */
    public static void terminateENACLibrary() {
        // Silently does nothing when the status is not AVAILABLE.
        if (getENACLibraryStatus() == ENACLIBRARY_STATUS_AVAILABLE) {
            terminateENACLibraryNative();
        }
    }

    /**
     * エミュレータ環境かどうかを取得します.
     *
     * @return true-エミュレータ, false-実機
     */
    public static boolean isAndroidEmurator() {
        // true: エミュレータ, false:実機
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * 環境とライブラリのステータスをチェックします.
     *
     * @param inMajor メジャーバージョン
     * @param inMinor マイナーバージョン
     * @param inRevision リビジョン
     * @param inBuild ビルド番号
     * @param isEmulator エミュレータ環境かどうか
     * @return ライブラリのステータス
     */
    private static native int checkENACLibraryStatusNative(int inMajor, int inMinor, int inRevision, int inBuild, boolean isEmulator);

    /**
     * ライブラリを初期化します.
     *
     * @return true-成功, false-失敗
     */
    private static native boolean initializeENACLibraryNative();

    /**
     * ライブラリの初期化状態を取得します.
     *
     * @return true-初期化済, false-未初期化
     */
    private static native boolean isInitializeENACLibraryNative();

    /**
     * ライブラリを終了します.
     */
    private static native void terminateENACLibraryNative();

    public static int getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static String getDisplayName() {
        return DISPLAY_NAME;
    }

    /**
     * Fixed once by the class initializer; compare the value with the ENACLIBRARY_STATUS_
     * constants above.
     */
    public static int getENACLibraryStatus() {
        return ENACLIBRARY_STATUS;
    }

    public static String getLibraryName() {
        return LIBRALY_NAME;
    }

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    public static int getRevision() {
        return REVISION;
    }

    public static String getVersionString() {
        return VERSION_STRING;
    }

    /**
     * ENACLibraryManager は static アクセスのみです. したがって、コンストラクタは隠蔽し外部から生成できないようにします.
     */
    private ENACLibraryManager() {
        // Kept private so the class is used only through its static members.
        super();
    }
}
