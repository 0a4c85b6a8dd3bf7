/*
 * Replacement for the maker's licence library: what an app tells the library about its
 * usage-data invitation, and where it keeps the user's answer.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.Serializable;

public interface UserSurveyInfo extends Serializable {
    /** 0: never answered, 1: the text changed since the answer, 2: answered. */
    int getResponseStatus(Context context);

    void setUserSurveyAgreement(Context context, boolean isLogOn);

    String getUserSurveyInvitationText(Context context);

    /** The caption of a button, or null for the library's own. */
    String getButtonString(Context context, int which);
}
