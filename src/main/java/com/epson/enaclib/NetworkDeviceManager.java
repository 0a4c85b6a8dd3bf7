/*
 * Package-private DeviceManager that wraps a native manager through the handle m_nativeRef, where
 * 0 means no native object exists. initialize first calls terminate, then creates and initializes
 * a new native manager. Probing, stopping and listing only reach native code while the handle is
 * non-zero. Otherwise they return a fixed ResultCode, null, or do nothing. terminate tears the
 * native object down and resets the handle.
 */
package com.epson.enaclib;

import com.epson.enaclib.filter.DeviceFilter;

import java.util.List;

final class NetworkDeviceManager implements DeviceManager {

	/**
	 * Opaque native pointer owned by this object; it is set only in initialize and cleared only in
	 * terminate.
	 */
	private long m_nativeRef = 0L;

	NetworkDeviceManager() {
		super();
	}

	@Override
	public ResultCode initialize() {
		ENLog.d("initialize()+ : m_nativeRef=" + this.m_nativeRef);
		// 初期化前に既存のネイティブリソースを解放する
		terminate();

		this.m_nativeRef = createManagerNative();
		ResultCode resultCode = null;

		if (this.m_nativeRef != 0L) {
			resultCode = initializeNative(m_nativeRef);
			if (resultCode == null) {
				// A null result from native code is mapped to code -1 so callers always get a
				// ResultCode.
				resultCode = new ResultCode(-1);
			}
		} else {
			// Code 11 is returned when the native manager could not be created.
			resultCode = new ResultCode(11);
		}
		ENLog.d("initialize()- : return=" + resultCode.getCode() + ":"
		        + resultCode.getName() + ", m_nativeRef=" + this.m_nativeRef);
		return resultCode;

	}

	@Override
	public void terminate() {
		ENLog.d("terminate()+ : m_nativeRef=" + this.m_nativeRef);
		if (this.m_nativeRef != 0L) {
			// m_nativeRefが0ではない場合はnativeリソースが存在しているので開放する

			// 終了処理を行う。
			terminateNative(m_nativeRef);

			// nativeリソースを開放する
			destroyManagerNative(m_nativeRef);

			this.m_nativeRef = 0L;
		}
		ENLog.d("terminate()- : m_nativeRef=" + this.m_nativeRef);
	}

	@Override
	public ResultCode doProbe(ProbeListener listener,
	        DeviceFilter deviceFilter) {
		ENLog.d("doProbe()+ : m_nativeRef=" + this.m_nativeRef);
		ResultCode resultCode = null;

		if (this.m_nativeRef != 0L) {
			resultCode = doProbeNative(m_nativeRef, listener, deviceFilter);
			if (resultCode == null) {
				resultCode = new ResultCode(-1);
			}
		} else {
			// Probing before a successful initialize returns code 2 without calling native code.
			resultCode = new ResultCode(2);
		}
		ENLog.d("doProbe()- : return=" + resultCode.getCode() + ":"
		        + resultCode.getName() + ", m_nativeRef=" + this.m_nativeRef);
		return resultCode;
	}

	@Override
	public void stopProbe() {
		ENLog.d("stopProbe()+ : m_nativeRef=" + this.m_nativeRef);
		if (this.m_nativeRef != 0L) {
			stopProbeNative(m_nativeRef);
		}
		ENLog.d("stopProbe()-");
	}

	@Override
	public List<Device> getCurrentDeviceList() {
		ENLog.d("getCurrentDeviceList()+ : m_nativeRef=" + this.m_nativeRef);
		List<Device> deviceList = null;
		if (this.m_nativeRef != 0L) {
			// The list stays null when the manager is not initialized.
			deviceList = getCurrentDeviceListNative(m_nativeRef);
		}
		ENLog.d("getCurrentDeviceList()-");
		return deviceList;
	}

	private native long createManagerNative();

	private native void destroyManagerNative(long managerRef);

	private native ResultCode initializeNative(long managerRef);

	private native void terminateNative(long managerRef);

	private native ResultCode doProbeNative(long managerRef, ProbeListener probeListener,
			DeviceFilter deviceFilter);

	private native void stopProbeNative(long m_nativeRef);

	private native List<Device> getCurrentDeviceListNative(long managerRef);
}
