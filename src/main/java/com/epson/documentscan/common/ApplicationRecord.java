/*
 * Keeps the app's license-agreement version and its user-survey answer in a private
 * SharedPreferences file, reached through one lazily created shared instance. Each accessor looks
 * that file up by name on every call with the Context it is given, so no preferences object is
 * held between calls. Writes use apply(), which returns before the data reaches disk.
 * getLicenseScreenShown is the exception: it reads a flag from the default shared preferences
 * instead.
 */
package com.epson.documentscan.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.Serializable;

/**
 * アプリケーション固有の履歴情報を保持しているクラス
 */
public class ApplicationRecord implements Serializable {
    private static final String PREFERENCE_NAME = "application record";

    private static final String PREFS_KEY_USER_SURVEY_VALUE = "user_survey_value";

    private static final String PREFS_KEY_USER_SURVEY_CHECK_VERSION = "user_survey_check_version";

    private static final String PREFS_KEY_LICENSE_AGREEMENT_VERSION = "license_agreement_version";

    // 以前のバージョンで利用していた"licenseScreenShown"を引き続きプレファレンスキーとして利用
    private static final String OLD_VERSION_LICENSESCREENSHOWNPREF = "licenseScreenShown";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ApplicationRecord sApplicationRecord;

    /** シングルトン **/
    public static ApplicationRecord getInstance() {
        if (sApplicationRecord == null) {
            sApplicationRecord = new ApplicationRecord();
        }
        return sApplicationRecord;
    }

    private ApplicationRecord(){
    }

    /** 使用許諾に同意したバージョンを取得する */
    public int getLicenseAgreementVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Returns 0 when nothing has been saved yet, and MyLicenseInfo treats that 0 as never
        // agreed.
        return prefs.getInt(PREFS_KEY_LICENSE_AGREEMENT_VERSION, 0);
    }

    /** 使用許諾に同意したバージョンを保持する */
    public void setLicenseAgreementVersion(Context context, int version) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREFS_KEY_LICENSE_AGREEMENT_VERSION, version).apply();
    }

    /** アンケート回答済みバージョンを取得する */
    public int getUserServeryCheckVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Returns 0 when no survey answer has been saved yet.
        return prefs.getInt(PREFS_KEY_USER_SURVEY_CHECK_VERSION, 0);
    }

    /** アンケートの回答と回答したバージョンを保持する */
    public void setUserServeryAnswer(Context context, int version, boolean isLogOn) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Both values go through one editor, so a single apply() writes the version and the answer
        // together.
        prefs.edit().putInt(PREFS_KEY_USER_SURVEY_CHECK_VERSION, version).putBoolean(PREFS_KEY_USER_SURVEY_VALUE, isLogOn).apply();
    }
    /**
     * アンケートの値を取得する
     * @param context コンテクスト
     * @return true ：ログに加える　false：ログに加えない
     */
    public boolean getUserSurveyValue(Context context){
        SharedPreferences prefs = getSharedPreferences(context);
        // Returns false when no answer has been saved yet, so logging counts as declined by
        // default.
        return prefs.getBoolean(PREFS_KEY_USER_SURVEY_VALUE,false);
    }

    /**
     * ライセンスが以前表示されたか否かを取得する(以前の定義を引き続き使用)
     * @param context Context
     * @return true:表示済み false:未表示
     */
    public boolean getLicenseScreenShown(Context context){
        // Reads the default shared preferences, not the private file that the other methods use,
        // and returns false when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OLD_VERSION_LICENSESCREENSHOWNPREF, false);
    }

    /**
     * Package-private. MODE_PRIVATE limits the named file to this app, and because every call
     * repeats the lookup, callers do not need to hold a reference.
     */
    SharedPreferences getSharedPreferences (Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
