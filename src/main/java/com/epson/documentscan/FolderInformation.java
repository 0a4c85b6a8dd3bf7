/*
 * Lets the user browse folders starting from a root path, rebuilding a shared ItemData list and a
 * matching File list each time the shown folder changes. The constructor only stores references,
 * so UpdateFolder() must run before UpdateFolder(int), which reads mFolderArray. Below the root
 * level, row 0 stands for the current folder and is used to go up; the other rows are visible
 * subfolders sorted by name without regard to case. Each rebuild also updates the folder-name
 * label and switches the menu between OK and hidden, depending on whether the level is 0.
 */
package com.epson.documentscan;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class FolderInformation
{
    /**
     * Direction codes for the private UpdateFolder: forward goes into a subfolder, current reloads
     * the same folder, and revers goes up to the parent.
     */
    private static int DIRECTION_FORWARD = 1;
    private static int DIRECTION_CURRENT = 0;
    private static int DIRECTION_REVERS = -1;

    private File mCurrentFolder = null;
    /**
     * mFolderArray is index-aligned with mItemDataList, so a row position from the list view
     * selects the matching File.
     */
    private File mFileList[] = null;
    private ArrayList<File> mFolderArray = null;
    /**
     * Depth below the root folder, where 0 is the root; it changes by one on each move forward or
     * back.
     */
    private int mLevel = 0;

    private CurrentFolderName mCurrentFolderName = null;
    private MenuControl mMenuControl = null;
    /**
     * Row stored by a long press for IsFolder(); -1 means no row has been stored yet.
     */
    private int mSelectedPosition = -1;

    private ArrayList<ItemData> mItemDataList = null;
    private ItemDataAdapter mItemDataAdapter = null;



    FolderInformation(String rootFolder, int level,
                      ItemDataAdapter itemDataAdapter,
                      ArrayList<ItemData> itemDataList,
                      CurrentFolderName currentFolderName,
                      MenuControl menuControl)
    {
        init(rootFolder, level, itemDataAdapter, itemDataList, currentFolderName, menuControl);

    }

    private void init(String rootFolder,
                      int level,
                      ItemDataAdapter itemDataAdapter,
                      ArrayList<ItemData> itemDataList,
                      CurrentFolderName currentFolderName,
                      MenuControl menuControl)
    {
        mCurrentFolder = new File(rootFolder);
        mItemDataList = itemDataList;
        mItemDataAdapter = itemDataAdapter;
        mLevel = level;
        mCurrentFolderName = currentFolderName;
        mMenuControl = menuControl;
    }

    public void UpdateFolder()
    {
        UpdateFolder(0, DIRECTION_CURRENT);
    }


    /**
     * Handles a tapped row and returns the new level. For example, at level 2, tapping row 0 makes
     * IsFolder false, so the level drops to 1 and the parent of the current folder is listed;
     * tapping row 3 raises it to 3 and lists that subfolder.
     */
    public int UpdateFolder(int pos)
    {
        if(IsFolder(pos) == true) {
            UpdateFolder(pos, DIRECTION_FORWARD);
        } else {
            UpdateFolder(pos, DIRECTION_REVERS);
        }

        // The adapter is notified only here, so the no-argument UpdateFolder relies on the list
        // not having been drawn yet.
        mItemDataAdapter.notifyDataSetInvalidated();

        return mLevel;
    }

    private void UpdateFolder(int pos ,int direction)
    {
        if (direction == DIRECTION_REVERS) {
            // back
            mLevel--;
            // At a level above 0, index 0 of mFolderArray holds the current folder itself, so its
            // parent is one step up.
            GetFolder(mFolderArray.get(pos).getParentFile());
        } else if(direction == DIRECTION_FORWARD) {
            // forward
            mLevel++;
            GetFolder(mFolderArray.get(pos));
        } else {
            GetFolder(mCurrentFolder);
        }
    }

    private void GetFolder(File folder)
    {
        // Clears the adapter's list in place; replacing it with a new object would leave the
        // adapter showing the old one.
        mItemDataList.clear();

        mCurrentFolder = folder;

        mFolderArray = new ArrayList<File>();

        // Below the root, a row with a null name and the current folder are put at index 0 so both
        // lists stay aligned; at the root no back row exists, so every row is a subfolder.
        if (mLevel != 0) {
            ItemData item = new ItemData(null);
            mItemDataList.add(item);
            mFolderArray.add(mCurrentFolder);
        }

        // files
        mFileList = mCurrentFolder.listFiles(new DirectoryFileFilter());

        // listFiles returns null when the folder cannot be read or is not a directory; then only
        // the back row, if any, is listed.
        if (mFileList != null) {
            // Sorting mFileList before copying keeps both lists in the same order.
            Arrays.sort(mFileList, new FileNameSort());
            for (int i = 0; i < mFileList.length; i++) {
                ItemData item = new ItemData(mFileList[i].getName());
                mItemDataList.add(item);
                mFolderArray.add(mFileList[i]);
            }
        }

        // The folder name is shown only below the root, and the OK menu likewise appears only
        // there.
        if(mCurrentFolderName != null){
            mCurrentFolderName.SetFile(mCurrentFolder);
            if (mLevel != 0) {
                mCurrentFolderName.Show(true);
            } else {
                mCurrentFolderName.Show(false);
            }
        }

        if(mMenuControl != null) {
            if (mLevel != 0) {
                mMenuControl.ChangeMenu(MenuControl.MENU_OK);
            } else {
                mMenuControl.ChangeMenu(MenuControl.MENU_HIDE);
            }
        }
    }

    public File GetCurrentFolder()
    {
        return mCurrentFolder;
    }

    // フォルダかどうか判定
    public boolean IsFolder()
    {
        // Uses the long-pressed row with the same rule as IsFolder(int): every row at the root
        // counts as a folder, and below it only row 0 does not.
        if(mSelectedPosition != 0 || mLevel == 0 )
        {
            return true;
        }

        return false;
    }

    // フォルダかどうか判定
    public boolean IsFolder(int pos)
    {
        if(pos != 0 || mLevel == 0 )
        {
            return true;
        }

        return false;
    }
    /**
     * ディレクトリ判定
     */
    private class DirectoryFileFilter implements FileFilter {

        public boolean accept(File file) {
            // Keeps only directories that are not hidden, so plain files never appear in the list.
            return file.isDirectory() && (!file.isHidden());
        }

    }

    /**
     * ファイル名でソート
     */
    private class FileNameSort implements Comparator<File>{

        public int compare(File file1, File file2){
            // Compares names without regard to case, so "abc" sorts before "Bcd".
            return file1.getName().compareToIgnoreCase(file2.getName());
        }

    }
    public void SetSelectedPosition(int pos)
    {
        mSelectedPosition = pos;
    }
}
