/*
 * Relay activity that makes sure a save destination is set before it starts the activity named in
 * its intent, then passes that activity's result back to its own caller. With a valid destination
 * it starts the target at once. Otherwise it shows a message and a button that opens the system
 * folder picker, and a picked folder is stored and checked again. A saved flag stops a recreated
 * instance from starting the target a second time.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.dataaccess.SaveUriRepository;

/**
 * 保存先を確認してから次のActivityを起動する中継Activity.
 *
 */
public class SaveLocationActivity extends BaseActivity {
    /**
     * Holds the Class of the activity to start; the key is removed before the remaining extras are
     * forwarded to it.
     */
    private static final String PARAM_KEY_REAL_TARGET_ACTIVITY_CLASS = "target_activity_class"; // 次に起動するActivityのクラスオブジェクトのキー

    /**
     * Tells the target's result apart from the folder picker's result in onActivityResult.
     */
    private static int REQUEST_CODE_NEXT_ACTIVITY = 11;

    /**
     * 保存場所選択時の選択画面を表示するためのリクエストコード
     */
    private static int REQUEST_CODE_OPEN_DOCUMENT_TREE = 12;

    private TextView mMessageTextView;
    /** 保存Folder表示テキスト */
    private TextView mSaveLocationText;

    private static final String STATE_KEY_NEXT_ACTIVITY_STARTED = "next_activity_started";

    /** 次画面を起動済みか */
    private boolean mNextActivityStarted;

    /**
     * @param activity 呼び出し元
     * @param targetActivityClass 次に起動するactivityのクラスオブジェクト
     */
    public static Intent getStartIntent(Context activity, Class<?> targetActivityClass) {
        Intent intentToSend = new Intent(activity, SaveLocationActivity.class);
        intentToSend.putExtra(PARAM_KEY_REAL_TARGET_ACTIVITY_CLASS, targetActivityClass);
        return intentToSend;
    }

    public static Intent getStartIntent(Context activity, Class<?> targetActivityClass, Bundle bundle) {
        Intent intentToSend = new Intent(activity, SaveLocationActivity.class);
        intentToSend.putExtras(bundle);
        // Set after the bundle, so a key of the same name in the bundle cannot replace the target
        // class.
        intentToSend.putExtra(PARAM_KEY_REAL_TARGET_ACTIVITY_CLASS, targetActivityClass);
        return intentToSend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_location);

        mMessageTextView = findViewById(R.id.messageTextView);

        // 保存場所選択のボタン
        View button = findViewById(R.id.save_location);
        // リスナ設定
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存場所選択
                launchOpenDocumentTree();
            }
        });

        // 保存Folder表示テキスト
        mSaveLocationText = button.findViewById(R.id.item_name);
        // Stays hidden until a missing destination is reported.
        mMessageTextView.setVisibility(View.GONE);

        // 次画面起動済みで再生成された場合は結果を待つ
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_KEY_NEXT_ACTIVITY_STARTED, false)) {
            // After recreation the target is already running, so this instance waits for its
            // result instead of checking and starting it again.
            mNextActivityStarted = true;
            return;
        }

        // Without a target class there is nothing to relay, so the caller gets RESULT_CANCELED.
        if ( ! checkIntent(getIntent()) ) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        checkSaveStorage();

    }

    /**
     * 保存場所選択
     */
    private void launchOpenDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);
    }

    private boolean checkIntent(Intent intent) {
        if ( intent == null ) {
            return false;
        }
        Class<?> realTargetActivityClass = getTargetActivityClassFromIntent(intent);
        if ( realTargetActivityClass == null ) {
            return false;
        }
        return true;
    }

    private Class<?> getTargetActivityClassFromIntent(Intent intent) {
        if ( intent == null ) {
            return null;
        }
        // The class travels as a Serializable extra; a missing key gives null.
        return (Class<?>) intent.getSerializableExtra(PARAM_KEY_REAL_TARGET_ACTIVITY_CLASS);
    }

    /**
     * 保存先チェック
     */
    private void checkSaveStorage() {
        SaveUriRepository uriRepository = new SaveUriRepository();
        // Checked on first start and again after each folder pick.
        if (uriRepository.checkSaveDestination(this)) {
            // OK
            goNextActivity();
        } else {
            // NG
            String message = getString(R.string.scan_save_folder_not_selected_title) + "\n" +
                    getString(R.string.scan_save_folder_not_selected_msg);
            mMessageTextView.setText(message);
            mMessageTextView.setVisibility(View.VISIBLE);
            // Folder選択
            mSaveLocationText.setText(R.string.scan_not_selected);
        }
    }

    /**
     * 次画面へ
     */
    private void goNextActivity() {
        Class<?> targetActivityClass = getTargetActivityClassFromIntent(getIntent());
        if ( targetActivityClass == null ) {
            // NG
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent intentToSend = new Intent(this, targetActivityClass);
        Intent intent = getIntent();
        // Removing the key from this activity's own intent means a later call here finds no class
        // and finishes with RESULT_CANCELED.
        intent.removeExtra(PARAM_KEY_REAL_TARGET_ACTIVITY_CLASS);
        Bundle extras = intent.getExtras();
        if ( extras != null ) {
            intentToSend.putExtras(extras);
        }
        startActivityForResult(intentToSend, REQUEST_CODE_NEXT_ACTIVITY);
        // Saved in onSaveInstanceState, so a recreated instance does not launch the target again.
        mNextActivityStarted = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_NEXT_ACTIVITY_STARTED, mNextActivityStarted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result that carries data is handled here; a cancelled pick
        // falls through like the target's result and finishes this activity with that code.
        if ((requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE
                && resultCode == RESULT_OK
                && data != null)) {
            // リザルトあり
            SaveUriRepository.changeSaveFolder(this, data.getData());
            checkSaveStorage();
            return;
        }
        // 終了
        if ( data != null ) {
            // Passes the target's result code and data back to the caller unchanged.
            setResult(resultCode, data);
        } else {
            setResult(resultCode);
        }
        finish();
    }
}
