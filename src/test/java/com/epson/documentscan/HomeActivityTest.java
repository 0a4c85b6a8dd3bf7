/*
 * Robolectric tests of the start-up gate: whether home asks for licence agreement, how agreeing or
 * declining is stored and acted on, the usage-data invitation that follows, and the same gate on a
 * scan started for another app. The tests drive real lifecycles through ActivityController and
 * pass child results back with the shadow's receiveResult. Analytics events are counted in one
 * shared list, so a test records its size first and checks only the entries added after that.
 * Within a test each step depends on the state the earlier steps stored.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.mobilephone.common.license.LicenseAgreementActivity;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Read once per test instance; the tests compare its size before and after, so they rely on
     * this list growing as events are logged.
     */
    private final List<String> mEvents = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents();

    /** With the licence agreed, the launcher shows the home menu at once and, without consent, sends nothing. */
    @Test
    public void agreedStartShowsMenu() {
        // Baseline for the last assert, which checks that starting home added no event.
        int events = mEvents.size();
        HomeActivity home = TestApp.startHome();
        // Null means nothing was started for result, so no licence screen was requested.
        assertNull(TestApp.nextStartedForResult(home));
        ListView menu = home.findViewById(R.id.home_menu_list);
        assertEquals(TestApp.HOME_ROWS.length, menu.getAdapter().getCount());
        assertEquals(events, mEvents.size());
    }

    /**
     * The first start asks for agreement, then invites to send usage data; the answers
     * are stored, the next start asks neither, and the home screen's events name the first start.
     */
    @Test
    public void firstStartAsksForAgreement() {
        int events = mEvents.size();
        // setup runs create, start and resume; pause and stop then mimic the licence screen
        // covering home.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        first.pause().stop();
        // The first for-result start must be the licence agreement, with the licence request code.
        ShadowActivity.IntentForResult request = TestApp.nextStartedForResult(first.get());
        assertEquals(LicenseAgreementActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(CommonDefine.REQUEST_CODE_LICENSE_CHECK, request.requestCode);

        // The agreement screen is built from the very intent home sent, so any extras it carries
        // reach it.
        LicenseAgreementActivity agreement = Robolectric.buildActivity(LicenseAgreementActivity.class, request.intent).setup().get();
        TestApp.clickButton(agreement, "Agree");
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        // restart brings home back to the started state; receiveResult then feeds its result
        // handling with RESULT_OK and no data.
        shadowOf(first.restart().get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        first.resume().pause().stop();
        // Agreeing must leave home running, unlike declining, which finishes it.
        assertFalse(first.get().isFinishing());
        // The stored agreement value after agreeing; declineClosesApp expects -1 after declining.
        assertEquals(3, MyLicenseInfo.getInstance().getLicenseAgreement(first.get()));

        // The usage-data invitation comes only after the agreement result has been handled.
        Intent invitation = TestApp.nextStarted(first.get());
        UserSurveyInvitationActivity survey = Robolectric.buildActivity(UserSurveyInvitationActivity.class, invitation).setup().get();
        TestApp.clickButton(survey, "Agree");
        // The survey's own result code is passed back, so the Agree tapped there decides the
        // consent.
        shadowOf(first.restart().get()).receiveResult(invitation, shadowOf(survey).getResultCode(), null);
        first.resume();

        // A fresh home after both answers must ask nothing.
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(TestApp.nextStartedForResult(second));
        // The entry right after the baseline belongs to the first start and the next one to the
        // second home; each ends with its screen name.
        assertTrue(mEvents.get(events).endsWith("=Home_First}]"));
        assertTrue(mEvents.get(events + 1).endsWith("=Home}]"));
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // The Agree on the invitation is what leaves the usage switch on.
        assertTrue(((Switch) information.findViewById(R.id.sw_send_usageinformation)).isChecked());
    }

    /** Declining the agreement closes the app, also for a user who saw the licence under the old key. */
    @Test
    public void declineClosesApp() {
        // Sets the old key as seen; the agreement must still be asked, so the old key alone does
        // not count as agreement.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("licenseScreenShown", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent request = TestApp.nextStarted(home);
        LicenseAgreementActivity agreement = Robolectric.buildActivity(LicenseAgreementActivity.class, request).setup().get();
        TestApp.clickButton(agreement, "Disagree");
        // Passes back whatever result code the agreement screen set after Disagree.
        shadowOf(home).receiveResult(request, shadowOf(agreement).getResultCode(), null);
        assertTrue(home.isFinishing());
        // Declining stores -1 as the agreement value.
        assertEquals(-1, MyLicenseInfo.getInstance().getLicenseAgreement(home));
    }

    /** Another app's scan asks for the agreement first; declining gives the caller no scan. */
    @Test
    public void scanForAnotherAppAsksForAgreement() {
        TestApp.useStandInScanner();
        // A share-mode extra of 1 is how this test starts the scan as if for another app.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent()
                .putExtra(ScanResultActivity.PARAM_EXTERNAL_INTENT_SHARE_MODED, 1)).setup().get();
        ShadowActivity.IntentForResult request = TestApp.nextStartedForResult(scan);
        assertEquals(LicenseAgreementActivity.class.getName(), request.intent.getComponent().getClassName());
        // RESULT_CANCELED stands for declining; the scan screen must finish and pass the same code
        // on to its caller.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }
}
