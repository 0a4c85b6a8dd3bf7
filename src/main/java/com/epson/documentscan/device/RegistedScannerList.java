/*
 * Keeps the app's registered scanners and the selected one in one process-wide object that
 * getInstance builds lazily and fills from a private file. Entries are ScannerInfo objects matched
 * by equals, which compares MAC address plus reply name. The selection is a reference into the
 * list and is saved on disk as its position. select(ScannerInfo) and setScanner write the file
 * themselves, while add, delete and select(int) change only memory until storeData is called.
 * Every static helper goes through getInstance, so the first call must pass a non-null Context.
 */
package com.epson.documentscan.device;

import android.content.Context;

import com.epson.documentscan.EpApp;
import com.epson.sd.common.util.EpLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class RegistedScannerList {
    static final private String LOG_TAG = RegistedScannerList.class.getSimpleName();
    // オブジェクトシリアライズしているが、
    // バイナリフォーマットを変更する際はこの値を変更すること
    // この値を変えるとバイナリフォーマット変換処理を復活させる必要がある
    private static final int CLASS_SAVE_VERSION = 1;

    private static final String REGISTED_SCANNER_LIST_FILE_NAME = "registed_scanner.bin";

    /**
     * Created once by getInstance and reused afterwards; nothing in this class resets it.
     */
    static RegistedScannerList sRegistedScannerList = null;

    private LinkedList<ScannerInfo> mScannerList = new LinkedList<>();
    /**
     * Either null or the very object held in mScannerList. getCurrentScannerPosition looks it up
     * by identity, so an equal copy would not be found.
     */
    ScannerInfo mCurrentScanner;
    Context mContext;

    /**
     * Starts empty; the constructor does not read the file, which getInstance does right after
     * construction.
     */
    RegistedScannerList(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
        initData();
    }

    /**
     * Both branches return the shared instance's selection; the else branch first creates the
     * instance and restores it from the file.
     */
    static public ScannerInfo getCurrentScanner(Context context) {
        ScannerInfo currentScanner;
        if(sRegistedScannerList != null) {
            currentScanner = sRegistedScannerList.getCurrentScanner();
        } else {
            RegistedScannerList registedScannerList = RegistedScannerList.getInstance(context);
            currentScanner = registedScannerList.getCurrentScanner();
        }
        return currentScanner;
    }

    // 最後にtotheに選択されているスキャナーリストオブジェクトを取得する。
    // なければ、保存状態を読み出したオブジェクトを返す.ながれなくてもnullにならない
    static public RegistedScannerList getInstance(Context context) {
        if(context == null) {
            throw new RuntimeException("context == null");
        }

        // The first call builds the instance and loads the saved list; later calls ignore the
        // passed context and keep the one from the first call.
        if(sRegistedScannerList == null) {
            sRegistedScannerList = new RegistedScannerList(context);
            sRegistedScannerList.restoreData(context);
        }

        return sRegistedScannerList;
    }

    // カレントのスキャナーのSSIDを取得する
    static public String getCurrentScannersSsid() {
        // Uses the application context, so no caller context is needed. It returns an empty string
        // when nothing is selected or the selection has no SSID.
        Context context = EpApp.getAppContext();
            ScannerInfo scannerInfo = RegistedScannerList.getInstance(context).getCurrentScanner();
            if(scannerInfo == null) {
                return "";
            }
            String ssid = scannerInfo.getSSID();
            if(ssid == null) {
                ssid="";
            }
            return ssid;
    }

    // スキャナーインフォを登録リストに追加する
    void add(ScannerInfo scannerInfo) {
        // Appends without checking for an equal entry and without saving, unlike
        // select(ScannerInfo), which reuses an equal entry.
        mScannerList.add(scannerInfo);
    }

    // 指定スキャナーインフォを登録リストから削除する
    public void delete(ScannerInfo scannerInfo) {
        // Removes the first entry with the same MAC and reply name; the file is not rewritten
        // until storeData is called.
        mScannerList.remove(scannerInfo);

        // 削除されたものを選択状態にしない
        if(mCurrentScanner != null && mCurrentScanner.equals(scannerInfo)) {
            mCurrentScanner = null;
        }
    }

    // リストサイズを取得する
    public int size() {
        return mScannerList.size();
    }

    // リストから指定の位置のスキャナーインフォオブジェクト取り出す
    public ScannerInfo getItem(int index) {
        return mScannerList.get(index);
    }

    // リストから指定のMAC-addressを持つスキャナーインフォオブジェクト取り出す
    public ScannerInfo getItem(String macAddress) {
        for(ScannerInfo scannerInfo : mScannerList) {
            // Compares the ':'-separated MAC string exactly, letter case included, so the argument
            // must use that same format.
            if(scannerInfo.getMacAddress().getString(":").equals(macAddress)) {
                return scannerInfo;
            }
        }
        return null;
    }

    /**
     * マックアドレスに合致するScannerInfoをリストから取り出す.
     *
     * @param macAddressString
     * @param colon
     * @return
     */
    public ScannerInfo getScannerInfo(String macAddressString, String colon) {
        // A null separator formats each MAC with no separator. For example, with colon "-" each
        // entry's MAC is formatted with dashes and then compared ignoring case.
        if(colon == null) colon = "";

        for(ScannerInfo scannerInfo : mScannerList) {
            MacAddress macAddressObj = scannerInfo.getMacAddress();
            if(macAddressObj == null) {
                continue; // ありえない
            }

            if(macAddressString.equalsIgnoreCase(macAddressObj.getString(colon))) {
                return scannerInfo;
            }
        }

        return null;
    }

    // 現在のリスト状態を保存
    public void storeData() {
        // エラーはでない前提. つまり在る前提
        saveData(mContext);
    }

    // 選択されているスキャナーか判定する
    public boolean isSelected(ScannerInfo scannerInfo) {
        if(mCurrentScanner == null) {
            return false;
        } else {
            // Uses equals, so a distinct object with the same MAC and reply name also counts as
            // selected.
            return mCurrentScanner.equals(scannerInfo);
        }
    }

    // ポジション位置のスキャナーインフォを選択状態にできる
    // ポジション位置ー1を指定すると、選択状態を解除できる
    public void select(int position) {
        // Any negative position clears the selection, not just -1; nothing here is saved to disk.
        if(position < 0) {
            mCurrentScanner = null;
            return;
        }

        if(position >= mScannerList.size()) {
            throw new IndexOutOfBoundsException(String.format(Locale.US, "position <%d> learger than list size <%s>", position, mScannerList.size()));
        }

        mCurrentScanner = mScannerList.get(position);
    }

    /**
     * スキャナーを選択する
     * 指定したScannerInfoが未登録の場合は登録して選択する
     * @param scannerInfo
     */
    public void select(ScannerInfo scannerInfo){
        if(scannerInfo == null){
          throw new IllegalArgumentException("scannerInfo is null");
        }
        // indexOf uses equals, so an equal but distinct argument selects the stored entry, not the
        // argument; setScanner relies on this.
        int i = mScannerList.indexOf(scannerInfo);
        if(i >= 0){
            mCurrentScanner = mScannerList.get(i);
        } else {
            mScannerList.add(scannerInfo);
            mCurrentScanner = scannerInfo;
        }
        // Saves at once so the selection survives a restart even if storeData is never called.
        saveData(mContext); //データのDiskへ書き込み
    }

    // 選択状態のポジション位置を取得する.
    public int getCurrentScannerPosition() {
        int position = 0;
        for(ScannerInfo scannerInfo : mScannerList) {
            // Identity test. For example, with list [A, B] and mCurrentScanner being B, the result
            // is 1; with nothing selected the loop finds no match and the result is -1.
            if(scannerInfo == mCurrentScanner)
                return position;
            position++;
        }

        return -1;
    }

    // リストのiteratorを取得する
    public Iterator<ScannerInfo> getIterator() {
        return mScannerList.iterator();
    }

    public int indexOf(ScannerInfo scannerInfo) {
        if(mScannerList == null) {
            return -1;
        }

        return mScannerList.indexOf(scannerInfo);
    }

    /**
     * スキャナーの設定を行う
     * リストにないスキャナーの場合は新しく登録される
     *
     * @param context
     * @param scannerInfo
     */
    static public void setScanner(Context context, ScannerInfo scannerInfo){
        RegistedScannerList registedScannerList = getInstance(context);
        registedScannerList.select(scannerInfo);
        ScannerInfo selectScanner = registedScannerList.getCurrentScanner();
        // A different object means an equal entry was already stored. Its SSID and Wi-Fi Direct
        // flag are refreshed from the argument, and storeData saves them again, because select
        // wrote the file before this copy.
        if(selectScanner != scannerInfo) {
            selectScanner.setSSID(scannerInfo.getSSID());
            selectScanner.setWifiDirect(scannerInfo.getWifiDirect());
        }
        registedScannerList.storeData();
    }


    //******************************************************
    // private methods
    //******************************************************
    private void initData() {
        // Used for a new object and whenever the saved file can't be read, leaving an empty list
        // with nothing selected.
        mScannerList.clear();
        mCurrentScanner = null;
    }

    private void saveData(Context context) {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            // MODE_PRIVATE replaces the file on each save, so the file holds the full current list
            // every time.
            fileOutputStream = context.openFileOutput(REGISTED_SCANNER_LIST_FILE_NAME, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);

            // The write order (version, list, position) must match the read order in restoreData;
            // the int values are boxed to Integer objects.
            objectOutputStream.writeObject(CLASS_SAVE_VERSION);
            objectOutputStream.writeObject(mScannerList);
            objectOutputStream.writeObject(getCurrentScannerPosition());
        } catch (IOException e) {
            // A failed save only logs; the in-memory list is unchanged and the caller is not told.
            EpLog.e(LOG_TAG, "save error. exception:" + e.toString());

            // セーブエラーは無視して、セーブされなかったものとして続行
        } finally {
            // The object stream is closed before the file stream under it, and errors from either
            // close are ignored.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void restoreData(Context context) {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;

        try {
            // A missing file throws FileNotFoundException, which is an IOException, so the first
            // launch falls through to initData and an empty list.
            fileInputStream = context.openFileInput(REGISTED_SCANNER_LIST_FILE_NAME);
            objectInputStream = new ObjectInputStream(fileInputStream);

            // Reads the objects back in the order saveData wrote them.
            int classVolatileVersion = (int) objectInputStream.readObject();
            if (classVolatileVersion == CLASS_SAVE_VERSION) {
                // 最新のバージョンなのでそのまま読み出して終わり
                mScannerList = (LinkedList<ScannerInfo>) objectInputStream.readObject();
                Integer currentScanner = (Integer) objectInputStream.readObject();
                // For example, a stored 2 with three entries selects the third entry, while 3 or
                // more, or null, clears the selection. saveData writes -1 when nothing was
                // selected, which lands in the negative branch.
                if(currentScanner != null &&
                        currentScanner  < mScannerList.size()) {
                    // 負の値が保存されている場合というのは異常値だが、そのまま続行してよい
                    if (currentScanner < 0) {
                        mCurrentScanner = null;
                    } else {
                        mCurrentScanner = mScannerList.get(currentScanner);
                    }
                } else {
                    // 参照しているポジションがなく読込に失敗したとして安全サイドで復旧
                    mCurrentScanner = null;
                }
            } else {
                // バイナリの形式が最新でない場合などよくない形式であることがわかったので、
                // 無視して初期値に設定
                throw new IOException();
            }

        } catch (java.lang.ClassNotFoundException e) {
            // 前バージョンとバイナリ仕様が大きく異なり展開できない場合などの例外が発生しうる
            // あきらめて初期値に設定
            initData();
        } catch (IOException e) {
            // セーブファイルが異常を起こしている(電池バックアップがくらい時など）を想定。
            // この場合は無視して初期値に設定
            initData();
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public ScannerInfo getCurrentScanner() {
        return mCurrentScanner;
    }
    public Collection<ScannerInfo> getRegistedList(){
        // Returns the live list rather than a copy, so changes made through it affect the
        // registered set and later saves.
        return mScannerList;
    }
}
