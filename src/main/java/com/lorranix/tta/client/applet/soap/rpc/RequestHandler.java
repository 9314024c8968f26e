package com.lorranix.tta.client.applet.soap.rpc;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

/**
 * Handles each request the server sends the TCC, by method name.
 */
public interface RequestHandler {
    void onKeepAlive(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onClientCapabilities(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onWebserver(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onRequestLaunch(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onDoLaunch(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onCancelLaunch(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onStartCdm(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onDoCdm(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onPrint(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onDoPrint(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onLogout(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onSecurity(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onRestartData(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onRestartEvent(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onReconnectData(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onSetState(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onGetState(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);

    void onUserInfo(LaunchDispatcher dispatcher, SoapPostRequest request, SoapMethodCall params);
}
