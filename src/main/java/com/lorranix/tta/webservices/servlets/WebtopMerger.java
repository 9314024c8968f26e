/*
 * Serves a user's webtop as XML. The webtop, groups and sessions request parameters go to
 * mergeData. mergeData loads the group preferences, asks a CombinedView for the merged element
 * sequence and walks it. It wraps items in webtopgroup elements, and writeResponse sends the
 * result back as text/xml. GET and POST behave the same. The servlet keeps no fields: group
 * tracking lives in locals of mergeData, and the static helpers write only into the XMLReply they
 * are passed.
 */
package com.lorranix.tta.webservices.servlets;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.soapcommands.XMLReply;
import com.lorranix.tta.webservices.client.views.CombinedView;
import com.lorranix.tta.webservices.client.views.WebtopGroupContainer;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.IOException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebtopMerger
    extends HttpServlet {

    /**
     * Request parameter names; doPost passes their values to mergeData unchanged.
     */
    public final static String WEBTOP = "webtop";
    public final static String GROUPS = "groups";
    public final static String SESSIONS = "sessions";

    /**
     * Delegates so that GET and POST requests give the same output.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        doPost(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String webtop = req.getParameter(WEBTOP);
            String groups = req.getParameter(GROUPS);
            String sessions = req.getParameter(SESSIONS);
            // No CombinedView is passed, so mergeData creates a fresh one. Any failure there
            // surfaces as RemoteException, which is an IOException, so it is caught below and ends
            // in a 500 status.
            String xmlResponse = mergeData(webtop, groups, sessions, null);
            writeResponse(resp, xmlResponse);
        } catch (IOException e) {
            System.out.println("IOException " + e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds and returns the whole reply as one string, creating a CombinedView only when the
     * caller supplies none. Any exception, including one from the helpers, is rethrown as
     * RemoteException with the original as its cause.
     */
    public static String mergeData(String webtop, String groups, String sessions, CombinedView combined) 
            throws RemoteException {
        String webtopmerge = null;
        try {
            if (combined == null) {
                combined = new CombinedView();
            }
            WebtopGroupContainer preferences = new WebtopGroupContainer("");
            preferences.loadPreferences(groups);
            Enumeration combinedView = combined.getCombinedView(webtop, sessions, preferences);

            XMLReply reply = new XMLReply();
            reply.startResponse();

            // currentGroup names the group treated as open. skipping suppresses items until the
            // group context changes.
            String currentGroup = null;
            boolean skipping = false; //true if skipping a hidden group
            while (combinedView.hasMoreElements()) {
                IResponse wtelement = (IResponse) combinedView.nextElement();
                // Only the first value of each attribute is used. A null groupname marks an item
                // rather than a group.
                String groupname = wtelement.getAttribute("groupname")[0];
                boolean isEmulatorSession = combined.isEmulatorSession(wtelement);

                // For a non-session element while a group is current, the parent decides whether
                // that group has ended. A parent without a groupname means top level, so the group
                // is closed and cleared. A parent from another group closes the current one and
                // makes the parent's group current. For example, an item whose parent is group B
                // while A is current closes A and continues under B. Emulator sessions never
                // trigger a close.
                if (currentGroup != null && !isEmulatorSession) {
                    IResponse parent = wtelement.getParent();
                    if (parent != null) {
                        String parentname = parent.getAttribute("groupname")[0];
                        if (parentname == null) {
                            //new top level entry
                            reply.endElement("webtopgroup");
                            currentGroup = null;
                            skipping = false;
                        } else if (!parentname.equals(currentGroup)) {
                            reply.endElement("webtopgroup");
                            currentGroup = parentname;
                            skipping = false;
                        }
                    }
                }

                if (groupname != null) {
                    //Start new group
                    currentGroup = groupname;

                    String hidden = wtelement.getAttribute("hidden")[0];					
                    // Only the exact lowercase string true hides a group. Its items are then
                    // skipped until the parent check above resets skipping.
                    if (hidden != null && hidden.equals("true")) {
                        //Do not write out this group - it's hidden
                        skipping = true;
                    } else if (groupname.equals(WebtopGroupContainer.DEFAULT_GROUP)) {
                        //Do not write out the ungrouped content
                    } else {
                        reply.startElement("webtopgroup");
                        reply.attribute("groupname", groupname);
                        addOpenAttribute(reply, wtelement);
                        addHiddenAttribute(reply, wtelement);
                    }
                } else if (!skipping) {
                    reply.startElement("webtopitem");
                    addOpenAttribute(reply, wtelement);
                    addHiddenAttribute(reply, wtelement);

                    for (Enumeration names = wtelement.getAttributeNames();names.hasMoreElements();) {
                        String key = (String) names.nextElement();
                        reply.element(key, wtelement.getAttribute(key)[0]);
                    }
                    recurseChildren(reply, wtelement.getChildren());

                    reply.endElement("webtopitem");
                }

            }

            //Close the last open group
            if (currentGroup != null) {
                // A group can still be current after the last element, so one closing element is
                // written for it here.
                reply.endElement("webtopgroup");
            }

            reply.endResponse();
            webtopmerge = reply.toString();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
        return webtopmerge;
    }

    /**
     * Writes each child depth-first as an element named after it, with its attributes as child
     * elements and then its own children. Null children and emulatorsession children are left out
     * together with everything beneath them.
     */
    private static void recurseChildren(XMLReply reply, Enumeration children)
            throws SOAPCallException {
        while (children.hasMoreElements()) {
            IResponse child = (IResponse) children.nextElement();
            if (child != null && !"emulatorsession".equals(child.getElementName())) {
                reply.startElement(child.getElementName());
                for (Enumeration names = child.getAttributeNames();names.hasMoreElements();) {
                    String key = names.nextElement().toString();
                    reply.element(key, child.getAttribute(key)[0]);
                }
                recurseChildren(reply, child.getChildren());
                reply.endElement(child.getElementName());
            }
        }
    }
     
    /**
     * Copies isopen when present and otherwise writes open, so an element without that attribute
     * still reports open.
     */
    protected static void addOpenAttribute(XMLReply reply, IResponse wtelement) throws SOAPCallException {
        String open_string = wtelement.getAttribute("isopen")[0];
        if (open_string != null) {
            reply.attribute("isopen", open_string);
        } else {
            reply.attribute("isopen", "open");
        }
    }

    /**
     * Unlike isopen, hidden has no default and is simply omitted when absent.
     */
    protected static void addHiddenAttribute(XMLReply reply, IResponse wtelement) throws SOAPCallException {
        String hidden = wtelement.getAttribute("hidden")[0];					
        if (hidden != null) {
            reply.attribute("hidden", hidden);
        }
    }
    

    protected void writeResponse(HttpServletResponse resp, String xmlResponse) throws IOException {
        // The content type is set before the writer is obtained, so it is in place before any body
        // is written.
        resp.setContentType("text/xml");
        Writer w = resp.getWriter();
        w.write(xmlResponse);
    }

}
