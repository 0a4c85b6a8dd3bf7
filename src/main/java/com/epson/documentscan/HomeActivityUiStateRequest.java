/*
 * Request value that the NFC view model posts through LiveData to tell the home screen what to
 * show: idle, the Wi-Fi change dialog, waiting for a Wi-Fi change, scan settings, or progress.
 * connectSsid is set only by waitSsidConnectDialog; other requests leave it null. Equality and
 * hashing cover both fields, so two requests with the same state and SSID compare equal.
 */
package com.epson.documentscan;

import java.util.Objects;

public class HomeActivityUiStateRequest {
    public enum RequestState {
        IDLE,
        SHOW_WIFI_CHANGE_DIALOG,
        WAIT_WIFI_CONNECT_CHANGE,
        START_SCAN_SETTING,
        SHOW_PROGRESS;
    }

    // ボタンが押されたときにアクティビティに通知するイベント
    public final RequestState requestState;

    // 接続対象SSID
    public String connectSsid;

    // コンストラクタ
    public HomeActivityUiStateRequest(RequestState requestState) {
        this.requestState = requestState;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HomeActivityUiStateRequest that = (HomeActivityUiStateRequest) o;
        // Objects.equals treats two null SSIDs as equal, so two plain requests in the same state
        // match.
        return requestState == that.requestState &&
                Objects.equals(connectSsid, that.connectSsid);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal requests give equal hash codes.
        return Objects.hash(requestState, connectSsid);
    }

    /**
     * SSID接続ダイアログ応答待ち状態
     */
    public static HomeActivityUiStateRequest waitSsidConnectDialog(String ssid) {
        // The only factory that sets the SSID, which the dialog shows as the network to join.
        HomeActivityUiStateRequest request = new HomeActivityUiStateRequest(RequestState.SHOW_WIFI_CHANGE_DIALOG);
        request.connectSsid = ssid;
        return request;
    }

    @Override
    public String toString() {
        return "RequestToUi{" +
                "requestStatus=" + requestState +
                ", connectSsid='" + connectSsid + '\'' +
                '}';
    }
}
