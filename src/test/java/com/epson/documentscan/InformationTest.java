/*
 * Robolectric tests of the Information screen, opened from the home menu after each test resets
 * the app. They cover where each row leads, the usage-data switch with its invitation, its network
 * check and the analytics opt-out, and the rule that app events are logged only after consent.
 * Helpers turn a row tap into the intent it started, gather a screen's visible text, and run the
 * full opt-in round trip of switch, invitation screen and returned result.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.epson.documentscan.common.ApplicationRecord;
import com.epson.documentscan.logger.GAEventShare;
import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.license.InfoWebDisplayActivity;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    /**
     * Application context used for string lookups, the connectivity service and the analytics
     * singletons.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from TestApp's reset state and not from the
        // previous test's.
        TestApp.reset();
    }

    private InformationActivity open() {
        return TestApp.openFromHome(R.string.home_menu_information, InformationActivity.class).get();
    }

    /** Opens the row's screen and returns the intent that starts it. */
    private static Intent row(Activity information, int row) {
        // performClick goes through the row's click listener, so the intent checked is the one the
        // app itself builds.
        information.findViewById(row).performClick();
        return TestApp.nextStarted(information);
    }

    private static String shownText(Activity screen) {
        StringBuilder text = new StringBuilder();
        // Walks the whole decor view tree, so text inside nested layouts is included.
        TestApp.collectTexts(screen.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Each row opens its page, document or screen. */
    @Test
    public void informationRows() {
        InformationActivity information = open();
        Intent faq = row(information, R.id.linearLayoutFAQ);
        // The FAQ row hands off to a browser with a view intent whose data is a web address.
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString().startsWith("http"));

        // Each target screen is built from the intent the row started, the way the system would
        // launch it.
        InfoWebDisplayActivity license = Robolectric.buildActivity(InfoWebDisplayActivity.class,
                row(information, R.id.linearLayoutLicense)).setup().get();
        WebView web = TestApp.findView(license.getWindow().getDecorView(), WebView.class);
        // The licence page is loaded by URL, while the privacy page below is loaded as data, so
        // each is checked through a different WebView shadow call.
        assertEquals("https://support.vendor.example/appinfo/legal/eula/index.php", shadowOf(web).getLastLoadedUrl());

        InfoWebDisplayActivity privacy = Robolectric.buildActivity(InfoWebDisplayActivity.class,
                row(information, R.id.linearLayoutPrivacy)).setup().get();
        assertTrue(shadowOf(TestApp.findView(privacy.getWindow().getDecorView(), WebView.class))
                .getLastLoadDataWithBaseURL().data.contains("Privacy Statement"));

        InfoDisplayActivity oss = Robolectric.buildActivity(InfoDisplayActivity.class,
                row(information, R.id.linearLayoutOSS)).setup().get();
        assertTrue(shownText(oss).contains("Open Source Software Licenses"));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, row(information, R.id.linearLayoutAbout))
                .setup().get();
        // Checked through the same format resource the screen uses, filled with version 1.0.
        assertEquals(mContext.getString(R.string.about_version, "1.0"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    /** Turns the usage-data switch on and answers the invitation; returns the switch. */
    private Switch optIn(InformationActivity information, String answer) {
        Switch consent = information.findViewById(R.id.sw_send_usageinformation);
        // setChecked fires the switch's listener, which must start the invitation for result
        // before anything is stored.
        consent.setChecked(true);
        ShadowActivity.IntentForResult invitation = TestApp.nextStartedForResult(information);
        UserSurveyInvitationActivity survey = Robolectric.buildActivity(UserSurveyInvitationActivity.class,
                invitation.intent).setup().get();
        TestApp.clickButton(survey, answer);
        // The survey screen's own result code is passed back, so the answer tapped there decides
        // the switch.
        shadowOf(information).receiveResult(invitation.intent, shadowOf(survey).getResultCode(), null);
        return consent;
    }

    /** Agreeing turns usage data on; turning it off or declining leaves it off. */
    @Test
    public void usageDataConsent() {
        InformationActivity information = open();
        // Declining must uncheck the switch again and store no consent.
        Switch consent = optIn(information, "Disagree");
        assertFalse(consent.isChecked());
        assertFalse(ApplicationRecord.getInstance().getUserSurveyValue(mContext));

        optIn(information, "Agree");
        assertTrue(consent.isChecked());
        assertTrue(ApplicationRecord.getInstance().getUserSurveyValue(mContext));
        // Agreeing also lifts the Google Analytics opt-out.
        assertFalse(GoogleAnalytics.getInstance(mContext).getAppOptOut());

        // Turning the switch off needs no invitation; consent is cleared and the opt-out set at
        // once.
        consent.setChecked(false);
        assertFalse(ApplicationRecord.getInstance().getUserSurveyValue(mContext));
        assertTrue(GoogleAnalytics.getInstance(mContext).getAppOptOut());
    }

    /** Turning usage data on without a network shows the connection error and leaves it off. */
    @Test
    public void consentNeedsNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the switch must refuse to stay on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        InformationActivity information = open();
        Switch consent = information.findViewById(R.id.sw_send_usageinformation);
        consent.setChecked(true);
        assertFalse(consent.isChecked());
        // String.valueOf turns the dialog's CharSequence message into text for the comparison.
        assertEquals(mContext.getString(R.string.ERR_INTERNET_CONNECTION_ERROR_MSG),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** The app's events reach the analytics service only while the user agrees. */
    @Test
    public void eventsNeedConsent() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mContext);
        // Counted before any consent, so the record that follows must add nothing.
        int before = analytics.getEvents().size();
        new GAEventShare(3, 0).record();
        assertEquals(before, analytics.getEvents().size());

        // open() builds a new Information screen; agreeing there turns logging on for the second
        // record.
        optIn(open(), "Agree");
        new GAEventShare(3, 0).record();
        assertEquals(before + 1, analytics.getEvents().size());
        // The logged entry starts with its event name, share.
        assertTrue(analytics.getEvents().get(before).startsWith("share"));
    }
}
