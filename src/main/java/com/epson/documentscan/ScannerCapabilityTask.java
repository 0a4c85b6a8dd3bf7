/*
 * Reads or changes a scanner's power-save and power-off timers through the EscanI2Lib library on a
 * background thread, then reports back through a callback. The constructor fixes three selectors:
 * _type picks one of three library call variants, _action picks get (0) or set (1), and _mode
 * picks which timer. doInBackground connects, runs the chosen read or write, stores results in the
 * task's fields, and releases the scanner and library even on failure. onPostExecute then hands
 * those fields to notifyCapabilityGet or notifyCapabilitySet on the UI thread. For a set, the new
 * value is the first argument passed to execute.
 */
package com.epson.documentscan;

import android.os.AsyncTask;

import com.epson.lib.escani2.EscanI2Lib;

import java.util.ArrayList;

class ScannerCapabilityTask extends AsyncTask<Object, Integer, Boolean> {

	private EscanI2Lib _EscanI2Lib;
	private ScannerCapabilityTaskCallback _ScannerCapabilityTaskCallback;

	/**
	 * Allowed values for the selected timer, reported on a get; stays null when the get fails or
	 * the library returns an empty list.
	 */
	private int[] _list;
	/**
	 * Value currently applied on the scanner for the selected timer; stays 0 if the get fails or
	 * _mode matches no slot.
	 */
	private int _current;
	/**
	 * Value sent on a set, taken from params[0] and echoed back to the callback.
	 */
	private int _setvalue;
	private int _type;
	private int _mode;
	private int _action;
	private String _ipAddress;

	private static final int TIMEOUT_WIFI_ENABLE   = 30 * 1000; // 30s
	private static final int WAIT_TIME             = 100;


	/**
	 * address goes to setScanner for every variant; a null callback means results are computed but
	 * never reported.
	 */
	ScannerCapabilityTask(int type, int mode, int action, String address, ScannerCapabilityTaskCallback callback) {
		_ScannerCapabilityTaskCallback = callback;
		_type = type;
		_mode = mode;
		_action = action;
		_ipAddress = address;
	}

	@Override
	protected void onPreExecute() {
		//Called before doInBackground() is started.
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		boolean result = false;

		// Any _type other than 1, 2 or 3 leaves result false without touching the scanner, and
		// onPostExecute still reports that failure.
		if(_type == 1){
			result = ScanaCapabilityType1(params);
		}
		else if(_type == 2){
			result = ScanaCapabilityType2(params);
		}
		else if(_type == 3){
			result = ScanaCapabilityType3(params);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// AsyncTask runs this on the UI thread after doInBackground; an _action other than 0 or 1
		// reports nothing.
		if(_action == 0){
			if(null != _ScannerCapabilityTaskCallback) {
				_ScannerCapabilityTaskCallback.notifyCapabilityGet(result, _type, _mode, _list, _current);
			}
		}
		else if(_action == 1){
			if(null != _ScannerCapabilityTaskCallback) {
				_ScannerCapabilityTaskCallback.notifyCapabilitySet(result, _type, _mode, _setvalue);
			}
		}
	}

	/**
	 * Type 1 handles two timers: applied[0] and the powersave list belong to mode 0, applied[1]
	 * and the poweroff list to mode 1. The capability list is read only after the applied value
	 * was read successfully.
	 */
	private Boolean ScanaCapabilityType1(Object... params){
		boolean result = true;
		_EscanI2Lib = EscanI2Lib.getInstance();
		if (_EscanI2Lib != null) {
			// The finally block releases the scanner and library whether the body succeeded,
			// returned a nonzero code or threw.
			try{
				// Create resources and set scanner.
				if (_EscanI2Lib.initializeLibrary() == 0 && _EscanI2Lib.setScanner(_ipAddress) == 0) {
					if(_action == 0){//Get
						int[] applied = new int[2];
						if (_EscanI2Lib.getMaintAppliedParameters(applied) != 0) {
							result = false;
						}
						if(result){
							if(_mode == 0){
								_current = applied[0];
							}
							else if(_mode == 1){
								_current = applied[1];
							}
						}
						if(result) {
							ArrayList<Integer> powersave = new ArrayList<Integer>();
							ArrayList<Integer> poweroff = new ArrayList<Integer>();
							if (_EscanI2Lib.getMaintCapability(powersave, poweroff) != 0) {
								result = false;
							}
							if(result){
								if(_mode == 0){
									if(powersave.size() > 0){
										_list = new int[powersave.size()];
										for(int j = 0; j < powersave.size(); j++){
											_list[j] = powersave.get(j).intValue();
										}
									}
								}
								else if(_mode == 1){
									if(poweroff.size() > 0){
										_list = new int[poweroff.size()];
										for(int j = 0; j < poweroff.size(); j++){
											_list[j] = poweroff.get(j).intValue();
										}
									}
								}
							}
						}
					}
					else if(_action == 1){//Set
						// A set requires an Integer as the first execute argument; a missing or
						// differently typed argument throws here, and finally still runs the
						// release calls.
						_setvalue = ((Integer)params[0]).intValue();
						if(_mode == 0){
							if (_EscanI2Lib.setPowerSaveTime(_setvalue) != 0) {
								result = false;
							}
						}
						else if(_mode == 1){
							if (_EscanI2Lib.setPowerOffTime(_setvalue) != 0) {
								result = false;
							}
						}
					}
				} else {
					// Not connected, so nothing was read or written.
					result = false;
				}
			} finally{
				// Close a connection.
				_EscanI2Lib.releaseScanner();
				// Release resources.
				_EscanI2Lib.releaseLibrary();
			}
		}
		return result;
	}

	/**
	 * Type 2 adds a third timer to type 1: mode 2 reads applied[2], uses the poweroff2 list and
	 * sets through setPowerOffTime2, while modes 0 and 1 behave as in type 1.
	 */
	private Boolean ScanaCapabilityType2(Object... params){
		boolean result = true;
		_EscanI2Lib = EscanI2Lib.getInstance();
		if (_EscanI2Lib != null) {
			try{
				// Create resources and set scanner.
				if (_EscanI2Lib.initializeLibrary() == 0 && _EscanI2Lib.setScanner(_ipAddress) == 0) {
					if(_action == 0){//Get
						int[] applied = new int[3];
						if (_EscanI2Lib.getMaintAppliedParameters2(applied) != 0) {
							result = false;
						}
						if(result){
							if(_mode == 0){
								_current = applied[0];
							}
							else if(_mode == 1){
								_current = applied[1];
							}
							else if(_mode == 2){
								_current = applied[2];
							}
						}
						if(result) {
							ArrayList<Integer> powersave = new ArrayList<Integer>();
							ArrayList<Integer> poweroff = new ArrayList<Integer>();
							ArrayList<Integer> poweroff2 = new ArrayList<Integer>();
							if (_EscanI2Lib.getMaintCapability2(powersave, poweroff, poweroff2) != 0) {
								result = false;
							}
							if(result){
								if(_mode == 0){
									if(powersave.size() > 0){
										_list = new int[powersave.size()];
										for(int j = 0; j < powersave.size(); j++){
											_list[j] = powersave.get(j).intValue();
										}
									}
								}
								else if(_mode == 1){
									if(poweroff.size() > 0){
										_list = new int[poweroff.size()];
										for(int j = 0; j < poweroff.size(); j++){
											_list[j] = poweroff.get(j).intValue();
										}
									}
								}
								else if(_mode == 2){
									if(poweroff2.size() > 0){
										_list = new int[poweroff2.size()];
										for(int j = 0; j < poweroff2.size(); j++){
											_list[j] = poweroff2.get(j).intValue();
										}
									}
								}
							}
						}
					}
					else if(_action == 1){//Set
						_setvalue = ((Integer)params[0]).intValue();
						if(_mode == 0){
							if (_EscanI2Lib.setPowerSaveTime(_setvalue) != 0) {
								result = false;
							}
						}
						else if(_mode == 1){
							if (_EscanI2Lib.setPowerOffTime(_setvalue) != 0) {
								result = false;
							}
						}
						else if(_mode == 2){
							if (_EscanI2Lib.setPowerOffTime2(_setvalue) != 0) {
								result = false;
							}
						}
					}
				} else {
					// Not connected, so nothing was read or written.
					result = false;
				}
			} finally{
				// Close a connection.
				_EscanI2Lib.releaseScanner();
				// Release resources.
				_EscanI2Lib.releaseLibrary();
			}
		}
		return result;
	}

	/**
	 * Type 3 has two modes but reads the three-slot applied array: mode 1 takes applied[2] and
	 * sets through setPowerOffTime2, the same slot and setter as type 2's mode 2, and applied[1]
	 * is ignored.
	 */
	private Boolean ScanaCapabilityType3(Object... params){
		boolean result = true;
		_EscanI2Lib = EscanI2Lib.getInstance();
		if (_EscanI2Lib != null) {
			try{
				// Create resources and set scanner.
				if (_EscanI2Lib.initializeLibrary() == 0 && _EscanI2Lib.setScanner(_ipAddress) == 0) {
					if(_action == 0){//Get
						int[] applied;
						applied = new int[3];
						if (_EscanI2Lib.getMaintAppliedParameters2(applied) != 0) {
							result = false;
						}
						if(result){
							if(_mode == 0){
								_current = applied[0];
							}
							else if(_mode == 1){
								_current = applied[2];
							}
						}
						if(result) {
							ArrayList<Integer> powersave = new ArrayList<Integer>();
							ArrayList<Integer> poweroff = new ArrayList<Integer>();
							// getMaintCapability3 fills two lists here, mapped to modes 0 and 1 in
							// that order.
							if (_EscanI2Lib.getMaintCapability3(powersave, poweroff) != 0) {
								result = false;
							}
							if(result){
								if(_mode == 0){
									if(powersave.size() > 0){
										_list = new int[powersave.size()];
										for(int j = 0; j < powersave.size(); j++){
											_list[j] = powersave.get(j).intValue();
										}
									}
								}
								else if(_mode == 1){
									if(poweroff.size() > 0){
										_list = new int[poweroff.size()];
										for(int j = 0; j < poweroff.size(); j++){
											_list[j] = poweroff.get(j).intValue();
										}
									}
								}
							}
						}
					}
					else if(_action == 1){//Set
						_setvalue = ((Integer)params[0]).intValue();
						if(_mode == 0){
							if (_EscanI2Lib.setPowerSaveTime(_setvalue) != 0) {
								result = false;
							}
						}
						else if(_mode == 1){
							if (_EscanI2Lib.setPowerOffTime2(_setvalue) != 0) {
								result = false;
							}
						}
					}
				} else {
					// Not connected, so nothing was read or written.
					result = false;
				}
			} finally{
				// Close a connection.
				_EscanI2Lib.releaseScanner();
				// Release resources.
				_EscanI2Lib.releaseLibrary();
			}
		}
		return result;
	}
	
	/**
	 * コールバックインナーインターフェース.
	 */
	public interface ScannerCapabilityTaskCallback {
		/**
		 * list is null when no values were read, and current is 0 unless the applied value was
		 * read.
		 */
		public void notifyCapabilityGet(boolean result, int type, int mode, int[] list, int current);
		/**
		 * current is the value the task tried to set, reported even when result is false.
		 */
		public void notifyCapabilitySet(boolean result, int type, int mode, int current);
	}

}
