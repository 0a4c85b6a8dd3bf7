/*
 * Replacement for the maker's licence library: shows one document of the app's LicenseInfo in a
 * web view, loading it when it is an address.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class InfoWebDisplayActivity extends Activity {

    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo, int type) {
        return new Intent(context, InfoWebDisplayActivity.class)
                .putExtra(DocumentScreen.EXTRA_LICENSE_INFO, licenseInfo)
                .putExtra(DocumentScreen.EXTRA_TYPE, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LicenseInfo info = (LicenseInfo) getIntent().getSerializableExtra(DocumentScreen.EXTRA_LICENSE_INFO);
        String document = info.getDocumentString(this, getIntent().getIntExtra(DocumentScreen.EXTRA_TYPE, 0));
        WebView webView = new WebView(this);
        if (document.startsWith("https://") || document.startsWith("http://")) {
            webView.loadUrl(document);
        } else {
            webView.loadDataWithBaseURL(null, "<pre style=\"white-space: pre-wrap\">"
                    + android.text.TextUtils.htmlEncode(document) + "</pre>", "text/html", "UTF-8", null);
        }
        DocumentScreen.show(this, null, webView);
    }
}
