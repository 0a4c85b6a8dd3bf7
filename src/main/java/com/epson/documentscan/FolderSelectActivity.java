/*
 * Shows a folder picker rooted at the external storage directory and returns the chosen folder to
 * the caller. onCreate builds a ListView over an ItemDataAdapter whose list FolderInformation
 * fills, then calls UpdateFolder() to show the root. Row taps go to
 * FolderInformation.UpdateFolder(position), which moves into a subfolder or up a level. The OK
 * action returns the absolute path of the folder being shown, as extra "SELECT_Folder" with
 * RESULT_OK.
 */
package com.epson.documentscan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FolderSelectActivity extends BaseActivity implements View.OnClickListener
{
    private String mRootFolder = null;
    private ListView mListView = null;
    /**
     * Package-private so FolderSelectItemLongClickListener can store long-pressed rows in it.
     */
    FolderInformation mFolderInformation = null;

    private LinearLayout mFolderSelectBase = null;
    private LinearLayout mFolderSelectCurrent = null;
    private TextView mFolderSelectText = null;

    private MenuControl mMenuControl = null;

    private ArrayList<ItemData> mItemDataList = null;
    private ItemDataAdapter mItemDataAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // UIセットアップ
        setContentView(R.layout.activity_folder_select);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mFolderSelectBase = findViewById(R.id.folder_select_base);
        mFolderSelectCurrent = findViewById(R.id.folder_select_current);
        mFolderSelectText = findViewById(R.id.folder_select_text);

        // The same MenuControl is handed to FolderInformation, which switches it to OK below the
        // root and hides it at the root.
        mMenuControl = new MenuControl(this, MenuControl.MENU_OK);


        // The root folder counts as level 0, which is the level passed to FolderInformation below.
        mRootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

        mItemDataList = new ArrayList<ItemData>();
        // The adapter and FolderInformation share mItemDataList, so changes FolderInformation
        // makes to the list are what the adapter shows.
        mItemDataAdapter = new ItemDataAdapter(this, 0, mItemDataList);

        mListView = new ListView(this);
        mListView.setAdapter(mItemDataAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                // The returned level is not needed here; UpdateFolder(int) already notifies the
                // adapter.
                mFolderInformation.UpdateFolder(position);

            }
        });

        mFolderSelectBase.addView(mListView);

        CurrentFolderName currentFolderName = new CurrentFolderName(mFolderSelectCurrent, mFolderSelectText);
        mFolderInformation = new FolderInformation(mRootFolder, 0, mItemDataAdapter, mItemDataList, currentFolderName, mMenuControl);
        // Fills the list with the root's subfolders; this runs inside onCreate, before the list is
        // first drawn.
        mFolderInformation.UpdateFolder();

    }

    @Override
    public void onClick(View view)
    {

    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // MenuControl builds the options menu, so the OK item's visibility follows the level
        // FolderInformation last set.
        mMenuControl.CreateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button ends the activity without setting a result.
                finish();
                break;
            case R.id.actionbar_menuid_ok:
                onActionbarMenuidOkClicked(null);
                break;
            case R.id.actionbar_menuid_new:
                onActionbarMenuNewClicked(null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onActionbarMenuidOkClicked(View view)
    {
        // Returns whichever folder is being shown, not a highlighted row.
        File folderFile = mFolderInformation.GetCurrentFolder();

        Intent intent = new Intent();
        intent.putExtra("SELECT_Folder", folderFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();

    }

    // コンテキストメニュー作成時
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {

        super.onCreateContextMenu(menu, v, menuInfo);
        ListView lv = (ListView)v;
        // メニューを表示
        if(mFolderInformation.IsFolder())
        {
            // Items 0 and 1 are added only when IsFolder() accepts the row stored by the
            // long-press listener.
            menu.add(Menu.NONE, 0, Menu.NONE, "選択");
            menu.add(Menu.NONE, 1, Menu.NONE, "削除");
        }


    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id){
            case 0:
                break;
            case 1:
                break;
        }
        return true;
    }

    public void onActionbarMenuNewClicked(View view)
    {

    }

}
