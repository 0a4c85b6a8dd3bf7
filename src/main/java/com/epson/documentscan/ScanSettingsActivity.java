/*
 * Shows one scan setting as a choice screen and sends the chosen value back to the caller. The
 * screen's ItemDataTable comes from the launching Intent, and makeLayout builds its rows at
 * runtime. On most screens each row is one capability value with a check mark, and tapping a row
 * returns that value. On the file-name screen there is a single editable row, committed through
 * the OK menu. Each path returns the same mItemValue object through setResult under
 * "SCAN_ItemValue". On the path-type screen, choosing row id 1 first opens FolderSelectActivity,
 * and onActivityResult finishes the return.
 */
package com.epson.documentscan;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.FileNameFilter;

public class ScanSettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Taps and edits change its mItemValue in place, and that object is what goes back to the
	 * caller.
	 */
	private ItemDataTable mItemData = null;										//スピナーアイテム情報
	private LinearLayout  mScanSettingsEelements = null;
	/**
	 * Stays null when no row's id equals the starting value, and then onClick ignores every tap.
	 */
	private RelativeLayout mCurRelativeLayout = null;							//現在選択中のアイテムビュー	
	/**
	 * Fixed ids let the guidance image be placed BELOW the text view, and let onCreate tell the
	 * guidance image apart from the check-mark image.
	 */
	private final static int ITEM_TEXT_ID = 1501;								//スピナーアイテム表示ID
	private final static int GUIDANCE_BITMAP_ID = 1502;							//ガイダンスビットマップ表示ID
	
	char[] mBadChar =  
	{
		'<', '>', ':', '*', '?', '"', '/', '\\', '|', '¥'
	};
	String mNewChar = "_";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.activity_scan_settings);
		
		// Intent からデータを取得
		Intent intent = getIntent();
		// The caller must supply this extra, because the fields below are dereferenced without a
		// null check.
		mItemData = (ItemDataTable) intent.getParcelableExtra("SCAN_ItemDataTable");
		
		int listCount = mItemData.mCapabilityTable.length;
		String[] itemText = null;
		int curItem = mItemData.mItemValue.mValue;
		int[] itemID = null;


		// Each row's id is set to its capability value, so onClick can read the chosen value
		// straight from the tapped view's id.
		if (mItemData.mResourceId != R.id.filesave_file_name) {
			
			//アイテムテキストを取得する
			itemText = new String[listCount];
			itemID = new int[listCount];
			for(int idx = 0; idx < listCount; idx++) {
				//アイテムID取得
				itemID[idx] = mItemData.mCapabilityTable[idx];
				//アイテムテキスト取得
				itemText[idx] = mItemData.GetItemText(mItemData.mCapabilityTable[idx], 1);
			}
		}else{
			// Only slot 0 is filled here, so any row past the first on this screen would get id 0
			// and null text.
			itemText = new String[listCount];
			itemID = new int[listCount];
			
			//アイテムテキスト取得
			itemText[0] = mItemData.mItemValue.mFileName;
			//アイテムID取得
			itemID[0] = 0;
		}

		//アクションバー表示
		// ActionBar を取得
		ActionBar ab = getActionBar();
		// ActionBar に戻るボタンを追加
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(mItemData.mElement.mElementTitle);

		mScanSettingsEelements = findViewById(R.id.scan_settings_elements);
		//レイアウトの動的生成
		boolean guidanceFlag = (mItemData.mGuidanceBitmapId != -1) ? true : false;
		// A position of -1 matches no row index, so no guidance image is created when there is no
		// bitmap.
		makeLayout(mScanSettingsEelements, listCount, mItemData.mResourceId, guidanceFlag ? mItemData.mGuidancePosition : -1, mItemData.mMessage != null);
		
		//テキスト埋め込み
		for(int childCount = 0, stringIndex = 0; childCount < mScanSettingsEelements.getChildCount(); childCount++){
			View buffer = (View)mScanSettingsEelements.getChildAt(childCount);
			//textview設定
			if(buffer instanceof RelativeLayout){
				RelativeLayout inBuffer = (RelativeLayout) buffer;
				inBuffer.setId(itemID[stringIndex]);
				
				// The file-name row gets no click listener, so only the OK menu can commit that
				// screen.
				if(mItemData.mResourceId != R.id.filesave_file_name){
					inBuffer.setOnClickListener(this);
				}
				
				for(int buttonCount = 0; buttonCount < inBuffer.getChildCount(); buttonCount++){
					View button = (View)inBuffer.getChildAt(buttonCount);
					
					// EditText is a subclass of TextView, so the file-name editor is also filled
					// by this branch with itemText[stringIndex].
					if(button instanceof TextView){
						TextView textView = (TextView) button;
						//アイテム表示
						textView.setText(itemText[stringIndex]);
					}else if(button instanceof ImageView){
						ImageView image = (ImageView) button;
						if (image.getId() == GUIDANCE_BITMAP_ID) {
							if (mItemData.mGuidanceBitmapId != -1) {
								//ガイダンス表示
								image.setImageResource(mItemData.mGuidanceBitmapId);
							}
							
						}else{
							//一致するレイアウトにチェックマークを付与する
							if(curItem == itemID[stringIndex]){
								image.setVisibility(View.VISIBLE);
								//現在のチェックマーク位置
								mCurRelativeLayout = (RelativeLayout)(inBuffer);
							}else{
								image.setVisibility(View.INVISIBLE);
							}
						}
					}else if(button instanceof EditText){
						EditText editText = (EditText) button;
						editText.setText(itemText[0]);
					}
				}
				
				stringIndex++;
			}
		}
		
		// The container's parent must be a LinearLayout. When a message exists, it is written into
		// every direct TextView child of that parent, including the one makeLayout appended.
		LinearLayout outBuffer = (LinearLayout) mScanSettingsEelements.getParent();
		for(int count = 0; count < outBuffer.getChildCount(); count++){
			View buffer = (View) outBuffer.getChildAt(count);
			
			if((buffer instanceof TextView) && mItemData.mMessage != null){
				//補足説明
				TextView textView = (TextView) buffer;
				textView.setText(mItemData.mMessage);
			}
		}

		// The hidden text row is swapped for the editor that makeLayout created in the GONE state.
		if(mItemData.mResourceId == R.id.filesave_file_name){
			//ファイル名画面の場合編集可にする。
			Object[] editTextValue = getEditTextObject();
			EditText editText = (EditText) editTextValue[0];
			TextView textView = (TextView) editTextValue[1];
			
			if(editText != null)
			{
				//EditText表記への切り替え
				textView.setVisibility(View.GONE);
				//ファイル名表示処理
				editText.setVisibility(View.VISIBLE);
				
				//フォーカス指定
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				// show soft input
				boolean isFocused = editText.requestFocus();
				if (!isFocused) {
					editText.requestFocusFromTouch();
				}
				//全画面の入力表示を使わない
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
		}
	}

	//クリック処理
	@Override
	public void onClick(View view) {
		RelativeLayout newRelativeLayout = null;
	
		if(view instanceof RelativeLayout){
			newRelativeLayout = (RelativeLayout)view;
			
			//ビュー選択のないものについてはチェックマークの変更を行わない
			if(mCurRelativeLayout != null){
				int curId = mCurRelativeLayout.getId();
				int newId = newRelativeLayout.getId();
				
				// On the path-type screen, row id 1 does not return at once. It opens the folder
				// picker, and the result arrives in onActivityResult.
				if((mItemData.mResourceId == R.id.filesave_path_type) && (newId == 1))
				{
					//ユーザーフォルダ選択画面へ遷移する
					Intent folderSelectIntent = new Intent(this, FolderSelectActivity.class);
					folderSelectIntent.putExtra("SCAN_ItemValue", mItemData.mItemValue);
					startActivityForResult(folderSelectIntent, 0);
				}else{
				
					//チェックマークが無い場合のみ変更
					if(curId != newId){
						//チェックマークを消す
						setCheckMark(mCurRelativeLayout, false);
		
						//新しく選択したものにチェックマークを付ける
						setCheckMark(newRelativeLayout, true);
		
						//現在選択中のバッファを更新
						mCurRelativeLayout = newRelativeLayout;
		
						mItemData.mItemValue.mValue = newId;
					}
		
					Intent returnIntent = new Intent();
					returnIntent.putExtra("SCAN_ItemValue", mItemData.mItemValue);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
				

			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		// Only the file-name screen gets the OK/cancel menu, and returning false shows no menu on
		// the other screens.
		boolean bRet = false;

		if(mItemData.mResourceId == R.id.filesave_file_name){
			getMenuInflater().inflate(com.epson.documentscan.R.menu.ok_menu, menu);
			bRet = true;
		}
		
		return bRet;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bRet = true;
		// 選択されたアイテムのIDを元に処理を分岐する
		int ItemId = item.getItemId();
		switch (ItemId) {
		case R.id.actionbar_menuid_ok:			
			{
				Object[] editTextValue = getEditTextObject();
				EditText editText = (EditText) editTextValue[0];
				
				if(editText != null)
				{
					// The text is run through FileNameFilter first. An empty result, ".", or ".."
					// shows a dialog and leaves the screen open for another try.
					String input = FileNameFilter.fileNameTextValidate(editText.getText().toString());
					
					if (input.isEmpty() || input.equals(".") || input.equals("..")){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(false);
						builder.setMessage(R.string.filesave_filename_edit_empty_message);
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
					}else{
						mItemData.mItemValue.mFileName = input;
						Intent returnIntent = new Intent();
						returnIntent.putExtra("SCAN_ItemValue", mItemData.mItemValue);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
 				}
				
				break;
			}

		// Finishing without setResult gives the caller the default RESULT_CANCELED with no data.
		case R.id.actionbar_menuid_cancel: {
			finish();
			break;
		}

		case android.R.id.home: {

			// Only the path-type screen sends its current item value along with a cancel.
			if (mItemData.mResourceId == R.id.filesave_path_type) {
				// 値が変更されていない可能性があるので、先にIntentの作成
				Intent returnIntent = new Intent();
				returnIntent.putExtra("SCAN_ItemValue", mItemData.mItemValue);
				setResult(RESULT_CANCELED, returnIntent);
			}

			// アプリを終了する
			finish();
			break;
		}

		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}

		return bRet;
	}

	@Override
	public void onPause() {
		super.onPause();

		// On list screens getEditTextObject finds no EditText, so the keyboard is hidden only on
		// the file-name screen.
		Object[] editTextValue = getEditTextObject();
		EditText editText = (EditText) editTextValue[0];
		
		if(editText != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	//ファイル保存先設定画面から、戻ってきた場合の後処理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// On success the picked folder is stored in mFileName and mValue is forced to 1, the row
		// id that opened the picker. Any other result leaves this screen open.
		if(resultCode == RESULT_OK)
		{
			mItemData.mItemValue.mFileName = data.getStringExtra("SELECT_Folder");
			mItemData.mItemValue.mValue = 1;
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("SCAN_ItemValue", mItemData.mItemValue);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	
	///
	/// makeLayout
	/// @brief 設定画面のレイアウトを作成
	///
	private void makeLayout(LinearLayout linearLayout, final int itemCount, int resourceId, int drawPosition, boolean isMessage){
		// Sizes are converted from dp to pixels with +0.5 rounding. For example, at density 1.5
		// the 31-dp check mark is 46.5 + 0.5, which truncates to 47 px.
		final float dpi = getResources().getDisplayMetrics().density;
		final int layoutHeight = (int) ((50 * dpi) + 0.5f);
		final int padding = (int) ((8 * dpi) + 0.5f);
		final int verticalPadding = (int) ((12 * dpi) + 0.5f);
		final int explainGuidance = (int) ((100 * dpi) + 0.5f);
		final int verticalMessagePadding = (int) ((20 * dpi) + 0.5f);
		final int horizontalMessagePadding = (int) ((10 * dpi) + 0.5f);
		final int downArrowImageSize = (int) ((31 * dpi) + 0.5f);
		final int boarderHeight = (int) ((1 * dpi) + 0.5f);
		
		// Each item gets its own RelativeLayout row holding a text view, plus either a hidden
		// editor (file-name screen) or a right-aligned check mark.
		for(int count = 0; count < itemCount; count++){
			//一行単位に相対レイアウトを新規生成
			RelativeLayout innerLayout = new RelativeLayout(this);
			
			if(resourceId != R.id.filesave_file_name){
				//背景を引く
				innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_setting_border));
			}
			
			//ビューの追加
			TextView textView = new TextView(this);
			textView.setId(ITEM_TEXT_ID);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			
			innerLayout.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			android.view.ViewGroup.MarginLayoutParams layout = (MarginLayoutParams) textView.getLayoutParams();
			layout.setMargins(padding, 0, 0, 0);
			textView.setLayoutParams(layout);
			
			LayoutParams paramsTAlign = (RelativeLayout.LayoutParams)textView.getLayoutParams();
			// MATCH_PARENT equals -1, the value RelativeLayout.TRUE, so passing it here turns the
			// rule on.
			paramsTAlign.addRule(RelativeLayout.CENTER_VERTICAL, LayoutParams.MATCH_PARENT);
			textView.setLayoutParams(paramsTAlign);
			
			if(resourceId == R.id.filesave_file_name){
				//ファイル名表示用のEdittextを最大桁数を指定して追加する
				
				/// 入力できる最大文字数を設定
				InputFilter[] filterArray = new InputFilter[1];
				// Input longer than CommonDefine.MAX_FILE_NAME_LENGTH characters is cut off as it
				// is typed or pasted.
				filterArray[0] = new InputFilter.LengthFilter(CommonDefine.MAX_FILE_NAME_LENGTH);
				
				CustomEditText editText = new CustomEditText(this);
				
				editText.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The keyboard is forced open when the editor gains focus and hidden when
						// it loses focus.
						InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
						if (hasFocus) {
							//keyboard
							inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					    }
						else {
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
					    }
					}
				});
				editText.setVisibility(View.GONE);
				editText.setFilters(filterArray);
				
				innerLayout.addView(editText, new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				android.view.ViewGroup.MarginLayoutParams layoutEdit = (MarginLayoutParams) editText.getLayoutParams();
				layoutEdit.setMargins(padding, 0, padding, 0);
				editText.setLayoutParams(layoutEdit);
				
				// The file-name row fills its parent and gets no divider.
				linearLayout.addView(innerLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}else{
				//チェックマーク
				ImageView imageView = new ImageView(this);
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.settings_selected));
				
				innerLayout.addView(imageView, downArrowImageSize, downArrowImageSize);
				
				RelativeLayout.LayoutParams paramsIAlign = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
				paramsIAlign.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, LayoutParams.MATCH_PARENT);
				paramsIAlign.addRule(RelativeLayout.CENTER_VERTICAL, LayoutParams.MATCH_PARENT);
				imageView.setLayoutParams(paramsIAlign);
				
				// 現在設定されている項目の説明画面の表示処理
				if(count == drawPosition){
					MarginLayoutParams layoutText = (MarginLayoutParams) textView.getLayoutParams();
					layoutText.setMargins(padding, verticalPadding, 0, 0);
					textView.setLayoutParams(layoutText);
					
					LayoutParams paramsTAlignCurrent = (RelativeLayout.LayoutParams)textView.getLayoutParams();
					paramsTAlignCurrent.addRule(RelativeLayout.ALIGN_PARENT_TOP, LayoutParams.MATCH_PARENT);
					textView.setLayoutParams(paramsTAlignCurrent);
					
					ImageView means = new ImageView(this);
					means.setId(GUIDANCE_BITMAP_ID);

					innerLayout.addView(means, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					LayoutParams paramsMAlign = (RelativeLayout.LayoutParams)means.getLayoutParams();
					paramsMAlign.addRule(RelativeLayout.ALIGN_PARENT_LEFT, LayoutParams.MATCH_PARENT);
					paramsMAlign.addRule(RelativeLayout.BELOW, ITEM_TEXT_ID);
					means.setLayoutParams(paramsMAlign);
					
					//ガイダンス分の高さを加えて追加
					linearLayout.addView(innerLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight + explainGuidance));
				}else{
					//通常の高さで追加
					linearLayout.addView(innerLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight));
				}
				
				// Dividers go only between rows, so 3 items get 2 dividers.
				if(count < itemCount - 1){
					View view = new View(this);
					view.setBackgroundColor(getResources().getColor(R.color.light));
					linearLayout.addView(view, new MarginLayoutParams(LayoutParams.MATCH_PARENT, boarderHeight));
				}

			}
		}
		
		//補足説明のレイアウトを作成
		if(isMessage == true){
			LinearLayout outer = (LinearLayout) linearLayout.getParent();
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			outer.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			MarginLayoutParams paramsParentTop = (MarginLayoutParams)textView.getLayoutParams();
			paramsParentTop.setMargins(horizontalMessagePadding, verticalMessagePadding, horizontalMessagePadding, 0);
			textView.setLayoutParams(paramsParentTop);
		}
	}
	
	///
	/// setCheckMark
	/// @brief ユーザーが選択したビューにCheckMarkをセットする
	///
	private void setCheckMark(RelativeLayout innerLayout, boolean visible){
		//引数を元に現在選択されているアイテムのチェックマークを変更する
		for(int count = 0; count < innerLayout.getChildCount(); count++){
			View buffer = (View)innerLayout.getChildAt(count);
			if(buffer instanceof ImageView){
				//チェックマークの表示を切り替える
				ImageView view = (ImageView) buffer;
				if(visible){
					view.setVisibility(View.VISIBLE);
				}else{
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Scans every row and keeps the last EditText, the last plain TextView and the last
	 * RelativeLayout it finds. It returns them in that order as a three-slot array, with null in
	 * any slot that was not found.
	 */
	private Object[] getEditTextObject(){
		EditText editText = null;
		TextView textView = null;
		RelativeLayout innerLayout = null;
		
		for(int countTop = 0 ; countTop < mScanSettingsEelements.getChildCount(); countTop++){
			View buffer = (View)mScanSettingsEelements.getChildAt(countTop);
			//textview設定
			if(buffer instanceof RelativeLayout){
				innerLayout = (RelativeLayout) buffer;
				
				for(int countInner = 0; countInner < innerLayout.getChildCount(); countInner++){
					View buffer2 = (View)innerLayout.getChildAt(countInner);
					
					// EditText is tested first because it is also a TextView, so it would
					// otherwise land in the TextView slot.
					if(buffer2 instanceof EditText){
						editText = (EditText) buffer2; 
					}else if(buffer2 instanceof TextView){
						textView = (TextView)buffer2;
					}
				}
			}
		}
		
		Object processing [] = { editText, textView, innerLayout };
		
		return processing;
		
	}


	/**
	 * Whenever its width changes, the editor resizes itself to its parent row's current width, so
	 * it spans the row.
	 */
	class CustomEditText extends EditText {
		public CustomEditText(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			if (w != oldw) {
				// 画面の横幅を取得
				View viewChild = (View)getParent();
				int newWidth = viewChild.getWidth();
				
				setWidth(newWidth);
			}
		}
	}
}
