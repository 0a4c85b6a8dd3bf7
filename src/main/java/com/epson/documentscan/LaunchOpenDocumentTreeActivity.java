/*
 * Opens the system folder picker as soon as it is created. When a folder URI comes back, it stores
 * that URI through SaveUriRepository as the save folder and finishes with RESULT_OK; in every
 * other case it finishes with RESULT_CANCELED.
 */
package com.epson.documentscan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.epson.documentscan.dataaccess.SaveUriRepository;

public class LaunchOpenDocumentTreeActivity extends BaseActivity {

    private final static int REQUEST_CODE_OPEN_DOCUMENT_TREE = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchOpenDocumentTree();
    }

    private void launchOpenDocumentTree() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE) {
            if (resultCode == RESULT_OK && data != null) {
                final Uri uri = data.getData();
                if (uri != null) {
                    SaveUriRepository.changeSaveFolder(this, uri);
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            }
            // Reached when the picker was cancelled, returned no data or returned no URI.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
