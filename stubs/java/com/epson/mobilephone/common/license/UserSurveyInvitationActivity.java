/*
 * Replacement for the maker's licence library: invites the user to send usage data, with the
 * app's invitation text. Agree or Disagree stores the answer through the app's UserSurveyInfo and
 * returns RESULT_OK; Back returns RESULT_CANCELED and stores nothing.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

public class UserSurveyInvitationActivity extends Activity {

    public static Intent getStartIntent(Context context, UserSurveyInfo surveyInfo, LicenseInfo licenseInfo) {
        return new Intent(context, UserSurveyInvitationActivity.class)
                .putExtra(DocumentScreen.EXTRA_SURVEY_INFO, surveyInfo)
                .putExtra(DocumentScreen.EXTRA_LICENSE_INFO, licenseInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserSurveyInfo survey = (UserSurveyInfo) getIntent().getSerializableExtra(DocumentScreen.EXTRA_SURVEY_INFO);
        LinearLayout buttons = DocumentScreen.show(this, survey.getUserSurveyInvitationText(this), null);
        addAnswer(buttons, survey, 0, "Disagree", false);
        addAnswer(buttons, survey, 1, "Agree", true);
    }

    private void addAnswer(LinearLayout buttons, UserSurveyInfo survey, int which, String caption, boolean isLogOn) {
        String appCaption = survey.getButtonString(this, which);
        DocumentScreen.addButton(buttons, appCaption != null ? appCaption : caption, v -> {
            survey.setUserSurveyAgreement(this, isLogOn);
            setResult(RESULT_OK);
            finish();
        });
    }
}
