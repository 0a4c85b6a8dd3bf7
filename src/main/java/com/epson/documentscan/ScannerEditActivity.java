/*
 * Lets the user rename a registered scanner. The intent extras for display name, product name and
 * MAC address fill three text fields, and the last two are made read-only. The Done menu item and
 * the Done button both call onDoneClicked. It rejects an empty name with an alert. Otherwise it
 * finds the scanner by the MAC extra in RegistedScannerList, sets its user-defined name, stores
 * the list and navigates up.
 */
package com.epson.documentscan;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.NavUtils;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;

public class ScannerEditActivity extends DialogBaseActivity {

        /*
         * 画面生成要求（追加アクテビティ生成）
         *
         * @param savedInstanceState 保存された状態のバンドル値
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            //親を呼ぶ
            super.onCreate(savedInstanceState);

            //画面構築
            setContentView(R.layout.activity_scanner_edit);

            //ActionBar上に戻るボタンを表示する
            this.getActionBar().setDisplayHomeAsUpEnabled(true);

            //編集画面で利用する変数準備
            {
                EditText etDisplayname = findViewById(R.id.et_scanner_dispname);
                String value = this.getIntent().getStringExtra(CommonDefine.SCANNER_DISPLAY_NAME);
                etDisplayname.setText(value);

                EditText etProdname = findViewById(R.id.et_scanner_prodname);
                value = this.getIntent().getStringExtra(CommonDefine.SCANNER_PRODUCT_NAME);
                etProdname.setText(value);
                // Removing the key listener blocks typing while still showing the text, so only
                // the display name can be edited.
                etProdname.setKeyListener(null);

                EditText etMacAddress = findViewById(R.id.et_scanner_macaddress);
                value = this.getIntent().getStringExtra(CommonDefine.SCANNER_MACADDRESS);
                etMacAddress.setText(value);
                etMacAddress.setKeyListener(null);
            }
        }

        /**
         * 初期オプションメニュー
         * @param menu アクションバーに表示するメニュー（inflateされるオブジェクト）
         * @return 明示的にtrueを返す ※falseを返すとメニューが全く表示されない
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.scanner_edit_menu, menu);
            return true;
        }

        /**
         * オプションアイテムインザーを押下時処理
         * @param item 対象メニューアイテム
         * @return 処理結果（親へそのまま返す）
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handled items return true; any other item is passed to the parent class.
            switch (item.getItemId()) {
                case android.R.id.home: //ActionBar左上「戻る」ボタン押下
                    //前の画面に戻る
                    NavUtils.navigateUpFromSameTask(this);
                    break;
                case R.id.actionbar_menuid_edit_done://「完了」選択時
                    // The view argument is not used by onDoneClicked, so null is passed.
                    onDoneClicked(null);
                    break;
                default:

                    return super.onOptionsItemSelected(item);
            }
           return true;
        }

        /**
         * 完了ボタン押下時処理
         * @param view 押下されたビュー
         */
        public void onDoneClicked(View view){
            //入力文字列取得
            EditText etDisplayname = findViewById(R.id.et_scanner_dispname);
            // Only an empty string is rejected; the text is not trimmed, so a name of spaces is
            // accepted.
            String dispnametext = etDisplayname.getText().toString();

            if(dispnametext.isEmpty()) { //入力無し
                // The alert is set up through the base-class setters before it is shown, and the
                // screen stays open so the name can be corrected.
                setDialogIcon(android.R.drawable.ic_dialog_alert);
                setDialogTitle(R.string.device_edit);
                setDialogMessage(R.string.device_edit_empty_text);
                setDialogButton(R.string.ok);
                //ダイアログ開始
                showDialog(2, null);
            }else{
                // The MAC extra is the lookup key. If no registered scanner matches, nothing is
                // saved but the screen still navigates up.
                String macaddress = this.getIntent().getStringExtra(CommonDefine.SCANNER_MACADDRESS);
                RegistedScannerList scannerList = RegistedScannerList.getInstance(this);
                ScannerInfo scannerInfo = scannerList.getItem(macaddress);
                if (scannerInfo != null) {
                    //スキャナ名称上書き
                    scannerInfo.setUserDefineName(dispnametext);
                    // Called after the name change so the updated list is stored.
                    scannerList.storeData();
                }
                //親画面へ戻る
                NavUtils.navigateUpFromSameTask(this);
            }
        }


    }
