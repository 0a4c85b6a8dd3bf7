/*
 * Builds an information screen whose rows open the FAQ link, the license and privacy documents,
 * the open source notice and the version screen, plus a switch for sending usage information.
 * Turning the switch on while online starts the survey invitation screen for a result, and on its
 * return the switch is re-read from the stored agreement. Turning it off stops the logger and
 * stores refusal at once, and turning it on while offline is undone with an error dialog.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.core.app.NavUtils;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.documentscan.common.MyUserSurveyInfo;
import com.epson.documentscan.util.DialogUtils;
import com.epson.documentscan.util.Utils;
import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.license.InfoWebDisplayActivity;
import com.epson.mobilephone.common.license.LicenseInfo;
import com.epson.mobilephone.common.license.UserSurveyInfo;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;
import com.epson.mobilephone.common.license.Util;

public class InformationActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to recognise the return from the survey invitation screen.
     */
    private static final int REQUEST_CODE_USER_SURVEY = 1;
    /**
     * Kept as a field so both the change listener and updateUserSurveySwitch can set it.
     */
    Switch print_logger_switch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Support URL for the FAQ
		final String mFAQ = new Utils().urlSupport(InformationActivity.this, CommonDefine.URL_FAQ );

		// Frequently asked questions (Tap)
    	findViewById(R.id.linearLayoutFAQ).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View paramView) {
				Uri uri = Uri.parse(mFAQ);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
	        }
	    }); 

		// License (Tap)
    	findViewById(R.id.linearLayoutLicense).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View paramView) {
				// The license and privacy rows open the same web display screen and differ only in
				// the type number passed, 1 here and 2 below; the open source row uses the non-web
				// display with 3.
				Intent startIntent = InfoWebDisplayActivity.getStartIntent(
						InformationActivity.this
						, MyLicenseInfo.getInstance()
						, 1);
				startActivity(startIntent);
	        }
	    }); 
    	
		// Open source components (Tap)
    	findViewById(R.id.linearLayoutOSS).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View paramView) {
	        	startDocumentDisplayActivity(3);
	        }
	    }); 

		// Privacy Policy(Tapped)
    	findViewById(R.id.linearLayoutPrivacy).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View paramView) {
				Intent startIntent = InfoWebDisplayActivity.getStartIntent(
						InformationActivity.this
						, MyLicenseInfo.getInstance()
						, 2);
				startActivity(startIntent);
	        }
	    }); 

		// Usage information of the transmission settings(Tapped)
        print_logger_switch = findViewById(R.id.sw_send_usageinformation);
        MyUserSurveyInfo currentInfo = new MyUserSurveyInfo();
        // Set before the listener is attached, so this initial setChecked does not trigger
        // onCheckedChanged.
        print_logger_switch.setChecked(currentInfo.getUserSurveyValue(InformationActivity.this));
        print_logger_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Offlineの場合は、チェックできないようにして、エラーダイアログを出す
                if(isChecked && !Util.isDeviceOnline(print_logger_switch.getContext())) {
                    // Setting the switch back to false fires this listener again with isChecked
                    // false, which reaches onCheckChanged(false) and so also stops the logger and
                    // stores a refusal before the dialog appears.
                    print_logger_switch.setChecked(false);
                    DialogUtils.showMessageDialog((Activity)print_logger_switch.getContext()
                            , ""
                            , getString(R.string.ERR_INTERNET_CONNECTION_ERROR_MSG)
                            , R.string.str_btn_close
                            , null);
                } else {
                    onCheckChanged(isChecked);
                }
            }

        });

        // Version information (tap)
    	findViewById(R.id.linearLayoutAbout).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View paramView) {
				Intent it = new Intent(InformationActivity.this, AboutActivity.class);
				startActivity(it);
	        }
	    }); 
	}

	private void startDocumentDisplayActivity(final int licenseType) {
		final Intent startIntent = InfoDisplayActivity.getStartIntent(
				this
				, MyLicenseInfo.getInstance()
				, licenseType);
		startActivity(startIntent);
	}

    /**
     * Turning off stores the refusal immediately; turning on stores nothing here and leaves the
     * decision to the invitation screen.
     */
    private void onCheckChanged(boolean isChecked) {
        MyUserSurveyInfo mUserSurveyInfo = new MyUserSurveyInfo();

        if(!isChecked) {
            MyUserSurveyInfo.stopLoggerIfNotAgreed(this);
            mUserSurveyInfo.setUserSurveyAgreement(this, false);
        }
        else{
            startUserSurveyInvitationActivity(mUserSurveyInfo, MyLicenseInfo.getInstance());
        }
    }

    private void startUserSurveyInvitationActivity(UserSurveyInfo currentInfo, LicenseInfo currentLicenseInfo) {
        final Intent startIntent = UserSurveyInvitationActivity.getStartIntent(InformationActivity.this, currentInfo, currentLicenseInfo);
        // Started for a result so onActivityResult can bring the switch into line with what the
        // user chose there.
        startActivityForResult(startIntent, REQUEST_CODE_USER_SURVEY);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes return early; for the survey request the result code and data are
        // ignored and the switch is just re-read from storage.
        switch (requestCode) {
            case REQUEST_CODE_USER_SURVEY:
                break;
            default:
                return;
        }
        updateUserSurveySwitch();
    }

    private void updateUserSurveySwitch() {
        MyUserSurveyInfo currentInfo = new MyUserSurveyInfo();
        // The user's tap already turned the switch on, so a stored true changes nothing, while a
        // stored false turns it off and runs the listener, which calls onCheckChanged(false) and
        // stores the refusal again.
        print_logger_switch.setChecked(currentInfo.getUserSurveyValue(InformationActivity.this));
    }

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
					NavUtils.navigateUpFromSameTask(this);
					return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
