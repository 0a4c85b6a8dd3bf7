package com.epson.documentscan;

import androidx.fragment.app.FragmentActivity;

/**
 * Base class of the app's screens.
 */
public class BaseActivity extends FragmentActivity {
}
