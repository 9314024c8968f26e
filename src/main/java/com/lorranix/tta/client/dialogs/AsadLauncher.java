/*
 * Asks a remote launch service to create an application instance and turns its reply into stored
 * values or a LaunchException. launch runs three steps in order: createInstanceRequest builds a
 * DirectoryRequest and wraps it in a LaunchRequest, which sends it; waitForCompletion polls until
 * that request finishes; checkResponse reads the status. The request carries the session's
 * application, user, password and extra session properties, each encoded by addAttribute according
 * to its runtime type. On success the first reply entry fills responseValues, which callers read
 * through getResponseValues. On failure the status and the first result string become the
 * exception text.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.asad.AsadValueEntry;
import com.lorranix.tta.asad.BinaryValue;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.client.bootstrap.ResponseParser;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.StageTimer;
import com.lorranix.tta.client.protocol.AttributedRequest;
import com.lorranix.tta.client.protocol.DirectoryRequest;
import com.lorranix.tta.client.protocol.ObjectPath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AsadLauncher {
    protected static final String extendedErrorDescriptionKey = "extendederrordescription";

    public static final String localTimerName = "LocalAsadTimer";
    /**
     * launch passes this as the LaunchRequest timeout: 90000 ms is 90 seconds. If the timer fires
     * first, the request finishes still holding its initial status 31, so checkResponse treats it
     * as an error.
     */
    public static final int launchTimeoutMillis = 90000;

    protected SessionContext sessionHost;
    protected Transport connection;
    /**
     * Holds the reply attributes of the latest successful launch, as ResponseParser.fillHashtable
     * stores them. It is cleared before each fill.
     */
    protected Hashtable responseValues;
    protected SessionState sessionState;

    /* buffer for holding parameter substitution data used
     * when retrieving error messages.
     */
    protected String[] errorParams = new String[2];


    /**
     * Keeps the SessionState from the host at construction, and createInstanceRequest reads its
     * request fields from this saved object. waitForCompletion instead asks the host again on
     * every poll.
     */
    public AsadLauncher(SessionContext sessionHost, Transport connection) {
        this.sessionHost = sessionHost;
        this.connection = connection;

        sessionState = this.sessionHost.getSessionData();
        responseValues = new Hashtable();
    }

    /**
     * Returns the live table, not a copy, so a later successful launch clears and refills the
     * table a caller already holds.
     */
    public final Hashtable getResponseValues() {
        return responseValues;
    }

    /**
     * Any LaunchException from building, waiting or checking propagates to the caller. The finally
     * block still sets connection to null, so the next createInstanceRequest on this object finds
     * no connection.
     */
    public void launch(boolean forceAuthentication) throws LaunchException {
        try {
            LaunchRequest request = createInstanceRequest(forceAuthentication, launchTimeoutMillis);
            waitForCompletion(request);
            checkResponse(request);

        } finally {
            connection = null;
        }
    }

    protected LaunchRequest createInstanceRequest(boolean forceAuthentication, int timeoutMillis)
    throws LaunchException {

        String sessionAppName = null;
        // Always false in this class; ServiceLauncher sends a value that its callers can set.
        boolean doNotRedirect = false;

        if (sessionState.getApplication() != null) {
            sessionAppName = new ObjectPath(sessionState.getApplication(), 1).getPath();
        }

        ObjectPath objectPath =
            new ObjectPath(connection.getSessionInfo().getTfnPrefix() + "/_service/sco/tta/applaunch/", 1);

        // The current time in milliseconds is the second argument here, where ServiceLauncher
        // passes the session application name.
        DirectoryRequest directoryRequest = new DirectoryRequest(objectPath,
                String.valueOf(System.currentTimeMillis()), 1);

        Vector objectClasses = new Vector();
        objectClasses.addElement("top");
        objectClasses.addElement("launchpolicy");
        // Because the value is a Vector, it goes through addVectorAttribute and becomes one
        // objectclass attribute with two string values.
        this.addAttribute((AttributedRequest)directoryRequest, "objectclass", (Object) objectClasses);

        addAttribute(directoryRequest, "forceauthentication", new Boolean(forceAuthentication));
        addAttribute(directoryRequest, "donotredirect", new Boolean(doNotRedirect));
        // sessionAppName may be null here; addAttribute then adds nothing, because null matches
        // none of its type checks.
        addAttribute(directoryRequest, "scottasessionappname", sessionAppName);

        String sessionUsername = sessionState.getTier3User();
        if (sessionUsername != null) {
            addAttribute(directoryRequest, "scottasessionusername", sessionUsername);
        }

        String sessionPassword = sessionState.getSessionPassword();
        if (sessionPassword != null) {
            addAttribute(directoryRequest, "scottapassword", sessionPassword);
        }

        // Session properties go in after the fixed attributes. Any property whose value is not a
        // String, Integer, Boolean or Vector is skipped.
        addSessionAttributes(directoryRequest);

        return new LaunchRequest(connection, directoryRequest, "CREATE_INSTANCE", timeoutMillis);
    }

    protected void checkResponse(LaunchRequest request) throws LaunchException {
        int status = request.getStatus();

        // status 0 means success
        if (status == 0) {
            responseValues.clear();

            // Only the first entry is read; with no entries, responseValues stays empty and no
            // warning or diagnostics are processed.
            Enumeration entries = request.getRequestHandle().getEntries().elements();
            /* only the first entry is used */
            if (entries.hasMoreElements()) {

                AsadObject entry = (AsadObject) entries.nextElement();
                ResponseParser.fillHashtable(responseValues, entry);

                // message key is 'W0_Warning' followed by the message code
                String messageCode = (String) responseValues.get("scottamessagecode");
                if (messageCode != null) {
                    final String key = "W0_Warning" + messageCode;
                    String text = Messages.getMessage(key);
                    if (text == null) {
                        text = (String) responseValues.get("scottadefaultmessage");
                    }
                    if (text != null) {
                        sessionHost.showMessage(sessionHost.levelTwo, text);
                    }
                }

                applyTimedDiagnostics();
            }

            // clear whatever message was posted
            sessionHost.showMessage(sessionHost.levelTwo, null);
        } else {
            boolean noDescription = true;

            // errorParams[0] holds the numeric status and errorParams[1] the description, which
            // starts as an empty string.
            errorParams[0] = Integer.toString(request.getStatus());
            errorParams[1] = "";

            Enumeration results = request.getRequestHandle().getResults();
            if (results != null) {
                if (results.hasMoreElements()) {
                    AsadAttribute result = (AsadAttribute) results.nextElement();
                    if (result.getValuesLength() > 0) {
                        Enumeration values = result.getValues().elements();
                        if (values != null) {
                            if (values.hasMoreElements()) {
                                AsadValueEntry value = (AsadValueEntry) values.nextElement();
                                errorParams[1] = value.getValue().getString();
                                // Only the first value of the first result attribute is read, and
                                // a null or empty string counts as no description.
                                noDescription = (errorParams[1] == null) || (errorParams[1].length() == 0);
                            }
                        }
                    }
                }
            }

            // if no description is available (null or zero length) then set it
            // according to the status code.
            if (noDescription) {
                StringBuffer temp = new StringBuffer("E0_AsadError");
                temp.append(errorParams[0]);
                // Example: status 5 with no description looks up "E0_AsadError5" and uses that
                // message as the description.
                errorParams[1] = Messages.getMessage(temp.toString());
            }

            // Both parameters go into the "E2_AsadError" message, which becomes the exception
            // text.
            String errtext = Messages.getMessage("E2_AsadError", errorParams);
            throw new LaunchException(errtext);
        }
    }

    protected void waitForCompletion(LaunchRequest request) throws LaunchException {
        // Polls every 100 ms instead of blocking in awaitFinished, so the session state can be
        // checked for cancellation between polls. An InterruptedException is caught and polling
        // simply continues.
        while (!request.isFinished()) {
            try {
                // Compares the whole state for equality, so cancellation is seen only when
                // FLAG_16384 is the sole bit set; for example, 0x4001 does not stop the loop.
                if (sessionHost.getSessionData().getState() == SessionState.FLAG_16384) {
                    String errtext = Messages.getMessage("E1_ThdCan");
                    // UserCancelException extends LaunchException, so it leaves launch through the
                    // same finally block as any other launch error.
                    throw new UserCancelException(errtext);
                }
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }


    protected void addSessionAttributes(DirectoryRequest directoryRequest) {
        // add the other properties
        for (Enumeration keys = sessionState.getSessionProperties().keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            addAttribute(directoryRequest, key, sessionState.getSessionProperties().get(key));
        }
    }


    /**
     * Chooses the encoding by runtime type. A Vector becomes a multi-valued attribute; a String
     * gets syntax atom 1, an Integer 2 and a Boolean 6, each with locale 0 and wrapped in
     * BinaryValue. Any other value, including null, adds nothing.
     */
    protected void addAttribute(AttributedRequest attributedRequest, String key, Object value) {
        if (value instanceof Vector) {
            addVectorAttribute(attributedRequest, key, (Vector)value);
            return;
        }

        AsadValueEntry valueEntry = new AsadValueEntry();
        valueEntry.setLocale(0);

        if (value instanceof String) {
            valueEntry.setSyntaxAtom(1);
            valueEntry.setValue(
                    new BinaryValue(
                            new StringValue((String)value)
                    )
            );
        } else if (value instanceof Integer){
            valueEntry.setSyntaxAtom(2);
            valueEntry.setValue(
                    new BinaryValue(
                            ((Integer)value).intValue()
                    )
            );
        } else if (value instanceof Boolean) {
            valueEntry.setSyntaxAtom(6);
            valueEntry.setValue(
                    new BinaryValue(
                            ((Boolean)value).booleanValue()
                    )
            );
        } else {
            // unrecognised data type
            return;
        }

        attributedRequest.addValue(key, valueEntry, true);
    }

    /**
     * Every element must be a String, since each one is cast and stored as a StringValue with
     * syntax atom 1, not wrapped in BinaryValue as addAttribute does.
     */
    protected void addVectorAttribute(AttributedRequest attributedRequest, String key, Vector values) {
        int count = values.size();

        AsadAttribute attribute = new AsadAttribute();
        attribute.setName(new StringValue(key));

        AsadListPacket valuesList = new AsadListPacket(new AsadValueEntry());
        attribute.setValues(valuesList);
        // The length is set from the Vector size before the loop fills the list, so the two agree
        // once all count entries are added.
        attribute.setValuesLength(count);

        // add all vector members to the attribute
        for(int i = 0; i < count; i++) {
            AsadValueEntry valueEntry = new AsadValueEntry();
            valueEntry.setLocale(0);
            Object currentValue = values.elementAt(i);

            valueEntry.setSyntaxAtom(1);
            valueEntry.setValue(
                    new StringValue((String)currentValue)
            );

            valuesList.add(valueEntry);
        }

        // add the attribute to the request
        attributedRequest.addAttribute(attribute);

    }

    /**
     * Does nothing unless the reply had a "timeddiagnostics" string, which is handed unchanged to
     * the shared StageTimer instance.
     */
    protected void applyTimedDiagnostics() {
        // Pass the timed diagnostic information to the stage timer
        String diags = (String) responseValues.get("timeddiagnostics");
        if (diags != null) {
            StageTimer.getInstance().addStage(diags);
        }
    }
}
