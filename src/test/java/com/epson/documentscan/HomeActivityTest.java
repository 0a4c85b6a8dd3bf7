package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.mobilephone.common.license.LicenseAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** J01: with the licence agreed, the launcher shows the home menu at once. */
    @Test
    public void agreedStartShowsMenu() {
        HomeActivity home = TestApp.startHome();
        assertNull(TestApp.nextStartedForResult(home));
        ListView menu = home.findViewById(R.id.home_menu_list);
        assertEquals(TestApp.HOME_ROWS.length, menu.getAdapter().getCount());
    }

    /** J02: the first start asks for agreement; agreeing stores it, the next start skips it. */
    @Test
    public void firstStartAsksForAgreement() {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowActivity.IntentForResult request = TestApp.nextStartedForResult(first.get());
        assertEquals(LicenseAgreementActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(CommonDefine.REQUEST_CODE_LICENSE_CHECK, request.requestCode);

        LicenseAgreementActivity agreement = Robolectric.buildActivity(LicenseAgreementActivity.class, request.intent).setup().get();
        TestApp.clickButton(agreement, "Agree");
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        shadowOf(first.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(first.get().isFinishing());
        assertEquals(3, MyLicenseInfo.getInstance().getLicenseAgreement(first.get()));

        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(TestApp.nextStartedForResult(second));
    }

    /** J02: declining the agreement closes the app. */
    @Test
    public void declineClosesApp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent request = TestApp.nextStarted(home);
        LicenseAgreementActivity agreement = Robolectric.buildActivity(LicenseAgreementActivity.class, request).setup().get();
        TestApp.clickButton(agreement, "Disagree");
        shadowOf(home).receiveResult(request, shadowOf(agreement).getResultCode(), null);
        assertTrue(home.isFinishing());
        assertEquals(-1, MyLicenseInfo.getInstance().getLicenseAgreement(home));
    }
}
