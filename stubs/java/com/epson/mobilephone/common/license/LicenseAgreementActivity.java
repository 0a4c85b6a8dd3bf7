/*
 * Replacement for the maker's licence library: asks the user to agree to the licence and the
 * privacy statement that the app's LicenseInfo names. Agree returns RESULT_OK, Disagree or Back
 * RESULT_CANCELED; the caller stores the agreement.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LicenseAgreementActivity extends Activity {

    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo) {
        return new Intent(context, LicenseAgreementActivity.class)
                .putExtra(DocumentScreen.EXTRA_LICENSE_INFO, licenseInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LicenseInfo info = (LicenseInfo) getIntent().getSerializableExtra(DocumentScreen.EXTRA_LICENSE_INFO);
        setTitle(info.getApplicationName(this));
        String text = "License agreement\n" + info.getDocumentString(this, LicenseInfo.TYPE_LICENSE)
                + "\n\n" + info.getDocumentString(this, LicenseInfo.TYPE_PRIVACY_STATEMENT);
        android.widget.LinearLayout buttons = DocumentScreen.show(this, text, null);
        DocumentScreen.addButton(buttons, "Disagree", v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        DocumentScreen.addButton(buttons, "Agree", v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
