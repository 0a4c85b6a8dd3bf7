package com.epson.documentscan;

import androidx.fragment.app.FragmentActivity;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.mobilephone.common.license.LicenseAgreementActivity;

/**
 * Base class of the app's screens.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Asks for the agreement to the licence and the privacy statement in force unless both are
     * agreed (a never-agreed record included); the answer comes back with
     * CommonDefine.REQUEST_CODE_LICENSE_CHECK. Returns true when asked.
     */
    protected boolean askLicenseAgreement() {
        MyLicenseInfo licenseInfo = MyLicenseInfo.getInstance();
        if (licenseInfo.getLicenseAgreement(this) == 3) {
            return false;
        }
        startActivityForResult(LicenseAgreementActivity.getStartIntent(this, licenseInfo),
                CommonDefine.REQUEST_CODE_LICENSE_CHECK);
        return true;
    }

    /** Stores the agreement when the answer was Agree; returns whether it was. */
    protected boolean storeLicenseAgreement(int resultCode) {
        if (resultCode == RESULT_OK) {
            MyLicenseInfo.getInstance().setLicenceAgreement(this);
        }
        return resultCode == RESULT_OK;
    }
}
