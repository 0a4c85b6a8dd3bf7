/*
 * Tracks the user's answer to the usage-logging survey through ApplicationRecord and turns it into
 * the Google Analytics opt-out setting. The answer is stored together with
 * DIALOG_SENTENCE_VERSION_CODE, so raising that code makes getResponseStatus report earlier
 * answers as outdated.
 */
package com.epson.documentscan.common;

import android.content.Context;

import com.epson.documentscan.R;
import com.epson.mobilephone.common.license.UserSurveyInfo;
import com.epson.mobilephone.common.license.Util;
import com.google.android.gms.analytics.GoogleAnalytics;

public class MyUserSurveyInfo implements UserSurveyInfo {

    private final ApplicationRecord mApplicationRecord;
    private static final int DIALOG_SENTENCE_VERSION_CODE = 1060100; // 定型文の内容が変更されたら値を更新

    public MyUserSurveyInfo() {
        mApplicationRecord = ApplicationRecord.getInstance();
    }

    @Override
    public int getResponseStatus( Context context ) {

        // A stored 0 returns 0, any stored value below 1060100 returns 1, and 1060100 or above
        // returns 2.
        int recordData = mApplicationRecord.getUserServeryCheckVersion(context);
        if ( recordData == 0 ){
            return 0; // 未回答
        }else if ( recordData < DIALOG_SENTENCE_VERSION_CODE ){
            return 1; // 定型文が更新された
        } else {
            return 2; // 回答済み
        }
    }

    @Override
    public void setUserSurveyAgreement(Context context, boolean isLogOn) {
        mApplicationRecord.setUserServeryAnswer(context, DIALOG_SENTENCE_VERSION_CODE, isLogOn);
        // Opt-out is the inverse of the answer, so declining turns analytics off right away.
        GoogleAnalytics.getInstance(context).setAppOptOut(!isLogOn);
    }

    public boolean getUserSurveyValue(final Context context){
        return mApplicationRecord.getUserSurveyValue(context);
    }

    public static void stopLoggerIfNotAgreed(final Context context){
        // Also true when no answer was ever saved, because the stored value defaults to false.
        if (!ApplicationRecord.getInstance().getUserSurveyValue(context)) {
            GoogleAnalytics.getInstance(context).setAppOptOut(true);
        }
    }

    @Override
    public String getUserSurveyInvitationText(Context context) {
        return Util.getStringFromRawResource(context, R.raw.user_survey);
    }

    @Override
    public String getButtonString(Context context, int which) {
        return null;
    }

}
