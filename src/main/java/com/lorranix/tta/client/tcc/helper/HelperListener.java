/*
 * Declares three callbacks: onWebserver and onDoLaunch each receive a SOAP POST request together
 * with its parsed SOAP method call, while handleResponse receives an HTTP response paired with its
 * parsed SOAP response.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;

/**
 * Listener handed to the TCC connection.
 */

public interface HelperListener {

    public void onWebserver(SoapPostRequest packet,
                            SoapMethodCall params);

    public void onDoLaunch(SoapPostRequest packet,
                                 SoapMethodCall params);

    public void handleResponse(HttpResponse packet,
                               SoapResponse response);
}
