/*
 * Binds one settings row of a screen layout to its ItemDataTable. The constructor finds the row by
 * resource id, registers itself in the shared SparseArray, and takes either a Switch or a TextView
 * as the value view. SetElement loads ranges and names from resources, while SetCapability and
 * ChangeCapabilityItemValue limit the allowed values. ChangeItemValue updates the value and its
 * display. LaunchScanSettings passes the ItemDataTable to another activity, using the row's
 * resource id as the request code so the result can be matched back to this row. Long texts are
 * shortened so they fit beside the title.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.epson.documentscan.dataaccess.SaveUriRepository;

import java.io.File;

/**
 * Activityに対する、アイテム1つの実体とリスナ。
 */
class ScanItem {

    // 最大文字数
    final int OMIT_TEXT_SIZE = 16;
    /**
     * Suffix marking shortened text; its length is reserved when cutting to OMIT_TEXT_SIZE.
     */
    String mOmitString = "...";
    Context mContext;
    int mResourceId;
    // Item Layout
    LinearLayout mLlItem = null; //itemの内容
    TextView mTvName = null; //項目タイトル
    TextView mTvValue = null; //設定値
    Switch mSbValue = null;
    ItemDataTable mItemData = null;
    /**
     * Value restored when a capability change excludes the current value; it is handled only if it
     * is an Integer or a String.
     */
    Object mDefaultValue; // 初期値（デフォルト）

    ScanItem(Context context, View layoutBase, SparseArray<ScanItem> map, int resourceId, Object vDefault) {
        mContext = context;
        mResourceId = resourceId;
        mItemData = new ItemDataTable(resourceId);

        // The map is keyed by resource id, the same number later used as the activity request
        // code.
        map.put(resourceId, this);
        // Item Layout
        mLlItem = layoutBase.findViewById(resourceId);
        //項目タイトル
        mTvName = mLlItem.findViewById(R.id.item_name);
        // The item_value view is either a Switch or a TextView, so at most one of mSbValue and
        // mTvValue is set.
        View viewV = mLlItem.findViewById(R.id.item_value);
        if (viewV instanceof Switch) {
            mSbValue = ( Switch ) viewV;
        } else if (viewV instanceof TextView) {
            // 設定値
            mTvValue = ( TextView ) viewV;
        }

        mDefaultValue = vDefault;
    }

    /**
     * resource holds three resource ids: an int array of limits, short names and long names. A
     * value of -1 leaves that part null.
     */
    void SetElement(String elementTitle, int[] resource) {
        int[] minmax = null;
        if (resource[0] != -1) {
            minmax = mContext.getResources().getIntArray(resource[0]);
        }
        String[] shortName = null;
        if (resource[1] != -1) {
            shortName = mContext.getResources().getStringArray(resource[1]);
        }
        String[] longName = null;
        if (resource[2] != -1) {
            longName = mContext.getResources().getStringArray(resource[2]);
        }
        ElementTable elm = new ElementTable(elementTitle, minmax, shortName, longName);
        mItemData.SetElement(elm);
        mTvName.setText(mItemData.mElement.mElementTitle);
    }

    void SetListener(final View.OnClickListener listener)
    {
        // Rows with a switch get no click listener, and the given listener is ignored for them.
        if( mLlItem != null && mSbValue == null ) {
            // クリックすると設定画面へ
            mLlItem.setOnClickListener(listener);
        } else if( mSbValue != null ) {
            // スイッチON/OFFで設定
            mSbValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch state is stored as 1 for on and 0 for off.
                    ChangeItemValue( isChecked? 1: 0 );
                }
            });
        }
    }

    void SetVisibility( boolean visible )
    {
        // GONE also removes the row's space from the layout.
        int mode = visible? View.VISIBLE: View.GONE;
        mLlItem.setVisibility( mode );
    }

    // capabilityを変更する
    void SetCapability(int[] ability) {
        // Cloned so later changes to the caller's array do not alter the table.
        mItemData.mCapabilityTable = (ability != null) ? ability.clone() : null;
    }

    // 選択中の値に対応していないとき、選択中でない値 = デフォルトの値にする
    void ChangeCapabilityItemValue(int[] ability) {
        mItemData.mCapabilityTable = (ability != null) ? ability.clone() : null;
        boolean found = false;
        // A null table counts as empty, so the value is never found and falls back to the default.
        // For example, with table {1,2} and value 3, the default is set.
        for(int value: (mItemData.mCapabilityTable != null) ? mItemData.mCapabilityTable : new int[0]) {
            if (value == mItemData.mItemValue.mValue) {
                found = true;
                break;
            }
        }
        if (!found) {
            SetItemValue( mDefaultValue );
        }
    }

    // Objectをアイテムの型ごとintまたはStringにキャストしてChangeItemValueを呼ぶ。
    void SetItemValue(Object value) {
        if( value instanceof Integer ) {
            ChangeItemValue((int) value);
        } else if( value instanceof String ) {
            ChangeItemValue((String) value);
        }
        // それ以外の型のときは何もしない。
    }

    // 現在の項目の値を変更する。List系のactivityやSwitchから呼ばれる。
    void ChangeItemValue(int val) {
        // An equal value returns early without redrawing. Only one display branch runs, checked in
        // order: long name, then file name, then switch.
        if (mItemData.mItemValue.mValue != val) {
            // 値を設定
            mItemData.mItemValue.mValue = val;

            // 値の表示名を変更
            if (mItemData.mElement.mElementLongName != null) {
                // LongNameを表示
                mTvValue.setText(mItemData.GetItemText(val));
            } else if (mItemData.mItemValue.mFileName != null) {
                // ファイル名表示系の項目
                AbbreviationDisplay(mItemData.mItemValue.mFileName);
            } else if (mSbValue != null) {
                // Switch
                mSbValue.setChecked(mItemData.mItemValue.mValue == 1);
            }
        }
    }

    void ChangeItemValue(final String fileName) {
        ChangeItemName(fileName);
    }

    // ファイル名を変更
    void ChangeItemName(final String fileName) {
        mItemData.mItemValue.mFileName = fileName;
        // 省略表示
        AbbreviationDisplayFileName(mItemData.mItemValue.mFileName);
    }

    void AbbreviationDisplay(final String name)
    {
        String disp;
        if(name.length() <= OMIT_TEXT_SIZE) {
            disp = name;
        } else {
            // For a 20-character name, this keeps the first 13 characters and adds "...", giving
            // 16 characters.
            disp = name.substring( 0, OMIT_TEXT_SIZE- mOmitString.length() ) + mOmitString;
        }
        mTvValue.setText(disp);
    }

    // ファイル名は領域に合わせて省略表示
    void AbbreviationDisplayFileName(final String fileName)
    {
        String omitName = new String( fileName );
        boolean bChangeName = false;
        // The trailing space keeps at least one space's width between the title and the value.
        String nameplusSP = mTvName.getText().toString() + " ";

        if(mTvName != null && mTvValue != null) {
            // The title is measured from its left edge (0) and the value from its right edge (2),
            // to match how each is laid out.
            Rect rName = getTextDrawText( mTvName,  nameplusSP, 0);
            Rect rValue = getTextDrawText( mTvValue, omitName, 2);
            // Drops one character at a time while the two rectangles overlap. It stops at one
            // character, or when a view has no width yet and its rectangle is null.
            while( (omitName.length() > 1) && (rName != null) && (rValue != null) &&
                    ( rName.intersect(rValue) == true) ) {
                bChangeName = true;
                omitName = omitName.substring(0, omitName.length()-1);
                rName = getTextDrawText( mTvName,  nameplusSP, 0);
                rValue = getTextDrawText( mTvValue, omitName, 2);
            }
        }
        // Second pass: trims one more character and tests with "..." appended, keeping the first
        // version that fits. If none fits, the plain trimmed text is shown.
        if( bChangeName == true) {
            String subStrBuf;
            int wCount;
            for( wCount = omitName.length(); wCount > 1; wCount--) {
                omitName = omitName.substring(0, omitName.length() - 1);
                subStrBuf = omitName + mOmitString;
                Rect rName = getTextDrawText( mTvName, nameplusSP, 0);
                Rect rValue = getTextDrawText( mTvValue, subStrBuf, 2);
                // Rect.intersect shrinks rName to the overlap when it returns true, which is why
                // both rectangles are rebuilt on each pass.
                boolean ret = rName.intersect(rValue);
                if(ret == false){
                    omitName = subStrBuf;
                    break;
                }
             }
            mTvValue.setText( omitName );
        }else{
            mTvValue.setText(omitName);
        }
    }

    // 文字描画する矩形を返す
    Rect getTextDrawText(TextView textView, String text, int alignment) {
        Rect rect = null;
        // Before layout the width is 0, and null is returned.
        int width = textView.getWidth();
        if( width > 0 ) {
            // Starts from the view's bounds within its parent, then narrows to the measured text
            // width.
            rect = new Rect(textView.getLeft(), textView.getTop(), textView.getRight(), textView.getBottom());
            Paint paint = textView.getPaint();
            // これで幅が得られる
            int textWidth = (int) Math.ceil(paint.measureText(text));
            textView.getGravity();
            if( alignment == 0 ) {
                // 何もしない　left指定
                rect.right = rect.left + textWidth;
            }else if( alignment == 2 ) {
                // right指定
                rect.left = rect.right - textWidth;
            }else{
                // center指定
                rect.left +=((width-textWidth)/2);
                rect.right = rect.left + textWidth;
            }

        }
        return rect;
    }

    // 保存フォルダの表示名を表示する。
    void UpdateUserFolder(int mode, String a_szFolder){
        // The shown folder name comes from the save URI repository rather than from a_szFolder.
        SaveUriRepository saveUriRepo = new SaveUriRepository();
        String folderName = saveUriRepo.getSaveFolderDisplayName(mContext);
        AbbreviationDisplayFileName(folderName);

        // The code below runs only when mContext is null.
        if (mContext != null) {
            // コンテキストがある場合はここで終了
        } else {
            if (a_szFolder != null && a_szFolder.length() > 0) {
                File file = new File(a_szFolder);
                // 1.保存フォルダ表示用
                mItemData.mElement.mElementLongName[1] = new String(file.getName());
                // 2.ファイル名用
                mItemData.mItemValue.mFileName = new String(a_szFolder);
                // mode が 1 のとき表示を合わせる
                if (mode == 1/* display */) {
                    AbbreviationDisplayFileName(mItemData.mElement.mElementLongName[1]);
                }
            }
        }
    }

    // 登録されるItemDataのデータセットをセットして、他のActivityを起動する
    void LaunchScanSettings(Activity activity, Class<?> classResourceId){

        // The row's data travels under "SCAN_ItemDataTable", and the returned result is matched by
        // mResourceId.
        Intent intent = new Intent(activity.getBaseContext(), classResourceId);
        // 設定値を移動
        intent.putExtra("SCAN_ItemDataTable", mItemData);
        // 値を変更したものを 設定値リストへ戻す
        activity.startActivityForResult(intent, mResourceId);
    }

    // メッセージを設定
    void SetMessage(String strMessage) {
        mItemData.SetMessage(strMessage);
    }

    public void SetGuidance(int main, int sub) {
        mItemData.SetGuidance(main, sub);
    }

    // 不変にする。
    public void setImmutable() {
        // A switch row is simply disabled. A value row is limited to its current value, for
        // example value 2 becomes capability {2}. A file-name row is left as it is.
        if( mSbValue != null ) {
            mSbValue.setEnabled(false);
        } else {
            if( mItemData.mItemValue.mFileName != null ) {
                // ファイル名で与えられている場合は何もしない
            } else {
                // 値のみ。その値しか設定できないようにする
                int[] table = {mItemData.mItemValue.mValue };
                SetCapability( table );
            }
        }
    }

}
