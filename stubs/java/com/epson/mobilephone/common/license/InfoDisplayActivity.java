/*
 * Replacement for the maker's licence library: shows one document of the app's LicenseInfo as
 * text.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InfoDisplayActivity extends Activity {

    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo, int type) {
        return new Intent(context, InfoDisplayActivity.class)
                .putExtra(DocumentScreen.EXTRA_LICENSE_INFO, licenseInfo)
                .putExtra(DocumentScreen.EXTRA_TYPE, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LicenseInfo info = (LicenseInfo) getIntent().getSerializableExtra(DocumentScreen.EXTRA_LICENSE_INFO);
        DocumentScreen.show(this, info.getDocumentString(this, getIntent().getIntExtra(DocumentScreen.EXTRA_TYPE, 0)), null);
    }
}
