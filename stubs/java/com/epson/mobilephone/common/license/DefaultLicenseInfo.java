/*
 * Replacement for the maker's licence library: a LicenseInfo that knows no documents and keeps
 * no agreement; apps override what they have.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

public class DefaultLicenseInfo implements LicenseInfo {
    @Override
    public void setLatestLicencesVersion(Context context, int privacyStatementVersion, int licenseVersion) {
    }

    @Override
    public int getLicenseAgreement(Context context) {
        return -1;
    }

    @Override
    public void setLicenceAgreement(Context context) {
    }

    @Override
    public String getDocumentString(Context context, int type) {
        return "";
    }

    @Override
    public String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
