/*
 * Lists scanners found by a network probe so the user can pick one during setup, filtered by the
 * product type taken from the launching intent. onStart and the search menu action each clear the
 * list, show a loading dialog, start a probe through EnpcLibAdapter and queue a SEARCH_FORCED_END
 * message on the main-looper handler, delayed by CommonDefine.TIMEOUT_MSEC. The probe reports each
 * device as message 1 to mHandler. mHandler compares the device's trimmed model name with the
 * names allowed for the product type. On a match it dismisses the dialog, cancels the pending
 * timeout and adds the device to FindListAdapter. If nothing matches in time, the timeout message
 * closes the dialog and re-enables the search action.
 */
package com.epson.documentscan.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.common.DoubleTapMonitor;
import com.epson.documentscan.device.EnpcLibAdapter;
import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.util.DialogUtils;
import com.epson.enaclib.Device;
import com.epson.sd.common.util.EpLog;

import java.util.LinkedList;

public class SetupSelectScnBaseActivity extends SetupDialogBaseActivity
{
    /**
     * Owns the probe session. It is initialised in onCreate, initialised again before a probe
     * whenever releaseRequested() reports true, and released in onDestroy.
     */
    EnpcLibAdapter mEnpcLibAdapter;
    FindListAdapter mFindListAdapter;
    /**
     * Product type from the intent. 0 accepts every reported device, while 1 to 6 each accept only
     * their own fixed model names in mHandler. Any other value accepts nothing.
     */
    int mProductType = 0;
    private ListView mListView;
    /**
     * Bound to the main looper and used only for the SEARCH_FORCED_END timeout, which a matching
     * device cancels with removeMessages.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_select_scn);

        mProductType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 0);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        //scanner list
        mListView = findViewById(R.id.lv_setup_scnlist);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns Object, so onSelectScanner receives the tapped Device typed as
                // Object.
                onSelectScanner(mFindListAdapter.getItem(position));
            }
        });
        mFindListAdapter = new FindListAdapter();
        mListView.setAdapter(mFindListAdapter);

        mEnpcLibAdapter = new EnpcLibAdapter();
        mEnpcLibAdapter.init();

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage)
            {
                if (inputMessage.what == CommonDefine.SEARCH_FORCED_END) {
                    DialogUtils.dismissLoadingDialog();
                    // Re-enables the search action that onSearchClicked disabled, so the user can
                    // start another search after a search that found nothing.
                    findViewById(R.id.actionbar_menuid_setup_deviceresearch).setEnabled(true);
                }
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        if (mEnpcLibAdapter != null) {
            mEnpcLibAdapter.release();
        }
        super.onDestroy();
    }

    /**
     * Built without a looper argument, so it runs on the looper of the thread that creates the
     * activity, the main thread. Probe callbacks post here instead of touching the list from their
     * own thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                // Message 1 carries, in obj, a Device reported by the probe.
                case 1: {
                    if (mFindListAdapter != null) {
                        Device d = (Device)inputMessage.obj;
                        String scnname = d.getModelName();
                        // A null model name becomes an empty string, so the equals checks below
                        // cannot throw and simply match nothing.
                        if (scnname != null) {
                            scnname = scnname.trim();
                        } else {
                            scnname = "";
                        }
                        // Taken before filtering so that the search action is re-enabled only when
                        // this message really added a row.
                        int countBefore = mFindListAdapter.getCount();

                        // Every accepted branch does the same three steps: close the loading
                        // dialog, cancel the pending timeout so it cannot fire later, and append
                        // the device. For example, a device whose trimmed name is in the type-3
                        // list is added under type 3. Under type 5 the same device falls through
                        // every branch and is dropped, so the dialog stays up until the timeout.
                        if (mProductType == 0) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 1 && scnname.equals("DS-560")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 2 && scnname.equals("DS-40")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 3 && scnname.equals("ES-500W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 3 && scnname.equals("DS-575W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 3 && scnname.equals("DS-570W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 3 && scnname.equals("ES-500WR")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 3 && scnname.equals("FF-680W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 4 && scnname.equals("DS-1660W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 5 && scnname.equals("ES-300W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 5 && scnname.equals("DS-360W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 5 && scnname.equals("ES-300WR")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 6 && scnname.equals("ES-60W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 6 && scnname.equals("DS-80W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 6 && scnname.equals("ES-65WR")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 6 && scnname.equals("RR-60")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        } else if (mProductType == 6 && scnname.equals("RR-70W")) {
                            DialogUtils.dismissLoadingDialog();
                            handler.removeMessages(CommonDefine.SEARCH_FORCED_END);
                            mFindListAdapter.add(d);
                        }
                        if (mFindListAdapter.getCount() > countBefore) {
                            findViewById(R.id.actionbar_menuid_setup_deviceresearch).setEnabled(true);
                        }
                    }
                }
            }
            return false;
        }});

    @Override
    protected void onStart() {
        super.onStart();

        // The title is read from the intent extra on every start.
        setTitle(getIntent().getStringExtra(CommonDefine.SETUP_TITLE));

        // Because the list is cleared on every start, coming back to this screen repeats the
        // search from an empty list.
        mFindListAdapter.clear();
        mFindListAdapter.reload();

        if(mEnpcLibAdapter.releaseRequested()) {
            mEnpcLibAdapter.init();
        }
        showLoadingDialog();
        // Here the probe starts on the main thread, whereas onSearchClicked starts it on a worker
        // thread.
        mEnpcLibAdapter.doProbe(new EnpcLibAdapter.ScannerFindCallback2() {
            @Override
            public void onScannerFind(Device d)
            {
                // The callback may run off the main thread, so the device goes through mHandler as
                // message 1 instead of being added directly.
                Message msg = Message.obtain(mHandler, 1, d);
                mHandler.sendMessage(msg);
            }
        });
        // The thread only queues the timeout. sendEmptyMessageDelayed returns at once, so the
        // thread ends right after posting.
        new Thread(() -> {
            handler.sendEmptyMessageDelayed(CommonDefine.SEARCH_FORCED_END, CommonDefine.TIMEOUT_MSEC);
        }).start();
    }

    /**
     * Holds the devices in the order they were reported. Nothing removes duplicates, so a device
     * reported twice shows as two rows.
     */
    class FindListAdapter extends BaseAdapter {
        private LinkedList<Device> mDeviceList;

        public FindListAdapter()
        {
            mDeviceList = new LinkedList<>();
            reload();
        }

        /**
         * Only tells the list view to redraw. Callers use it after clear, which does not notify.
         */
        public void reload() {
            notifyDataSetChanged();
        }

        public void select(int position) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mDeviceList == null)
                return 0;
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mDeviceList == null)
                return null;
            // Throws for any position outside 0 to size minus 1.
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                // Rows are recycled: a convertView handed in by the list is reused, and only its
                // two text fields are rewritten.
                convertView = getLayoutInflater().inflate(R.layout.find_list_row, parent, false);
            }

            if (mDeviceList == null) {
                return convertView;
            }

            Device d = mDeviceList.get(position);

            String scnname = d.getModelName();
            if (scnname != null) {
                scnname = scnname.trim();
            }
            TextView tv_scnname = convertView.findViewById(R.id.tv_setup_scnname);
            tv_scnname.setText(scnname);

            // The MAC address is shown with ':' between its parts, as produced by
            // MacAddress.getString.
            String macaddress = new MacAddress(d.getMACAddress()).getString(":");
            TextView tv_macaddress = convertView.findViewById(R.id.tv_setup_macaddress);
            tv_macaddress.setText(macaddress);

            return convertView;
        }

        public void add(Device d)
        {
            mDeviceList.add(d);
            notifyDataSetChanged();
        }

        public void clear()
        {
            // Does not notify the view, so callers follow it with reload to redraw the empty list.
            mDeviceList.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_research_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_setup_deviceresearch:
                // Passes null because onSearchClicked never reads its View argument.
                onSearchClicked(null);
                break;
            case android.R.id.home:
                // Up shows the base class's dialog 1 instead of navigating back directly.
                super.showDialog(1, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onSearchClicked(View view)
    {
        // Drops a tap that DoubleTapMonitor does not accept, so quick repeated taps cannot start
        // overlapping searches.
        if (!DoubleTapMonitor.getInstance().isAcceptTap()) {
            EpLog.d("Double Tap");
            return;
        }

        showLoadingDialog();
        // Stays disabled until a matching device is added or the timeout fires, since both
        // re-enable it.
        findViewById(R.id.actionbar_menuid_setup_deviceresearch).setEnabled(false);

        mFindListAdapter.clear();
        mFindListAdapter.reload();

        // The re-init and the probe run off the main thread. Found devices still reach the list
        // only through mHandler.
        new Thread(() -> {
            if (mEnpcLibAdapter.releaseRequested()) {
                mEnpcLibAdapter.init();
            }
            mEnpcLibAdapter.doProbe(new EnpcLibAdapter.ScannerFindCallback2() {
                @Override
                public void onScannerFind(Device d) {
                    Message msg = Message.obtain(mHandler, 1, d);
                    mHandler.sendMessage(msg);
                }
            });
        }).start();

        // Each search queues its own timeout. A matching device removes every pending one at once.
        new Thread(() -> {
            handler.sendEmptyMessageDelayed(CommonDefine.SEARCH_FORCED_END, CommonDefine.TIMEOUT_MSEC);
        }).start();
    }

    private void showLoadingDialog()
    {
        DialogUtils.showLoadingMessageDialog(this, getString(R.string.scanner_wifi_serching_scanner));
    }

    /**
     * Receives the Device from the tapped row. This class does nothing with it.
     */
    public void onSelectScanner(Object item) {
        // Do nothing
    }
}
