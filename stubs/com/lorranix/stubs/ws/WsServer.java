package com.lorranix.stubs.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the publishing server's SOAP web services, which command other machines and are
 * not part of this project. An HTTP server on loopback answers, at the URLs ServiceLocator builds
 * (<base>/axis/services/document/<service>), each operation the client API calls, from a small
 * data file of users, webtop items, emulator sessions and print jobs, in the reply shapes the
 * client parses (tta:response documents, SOAP faults with the codes of IFaultCodes). Its two
 * event ports (see WsEventPorts) push events read from a file.
 *
 * Data file (a properties file):
 *   user.NAME = PASSWORD|DISPLAY NAME[|FLAG,...]   FLAGs: admin, aged (password must be changed),
 *                                                  ambiguous (two accounts; the login asks which)
 *   item.OBJECTNAME = DISPLAY NAME                 a webtop item (scottawebtopobjectname, cn)
 *   session.ID = OWNER|ITEM OBJECTNAME|LAUNCH TIME an emulator session already running
 *   job.ID = OWNER|DOCUMENT NAME                   a print job waiting
 *
 * Run: WsServer --data FILE [--port N] [--events FILE] [--event-port N] [--helper-port N]
 * (port 0 or none takes a free one; the ports in use are printed).
 */
public class WsServer {

    static final String TTA = "urn:stand-in:soapreply";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String USER_PREFIX = ".../_user/";

    static class User {
        String name, password, displayName;
        boolean admin, aged, ambiguous;
    }

    static class Login {
        String cookie, user, owner, sessionId;
        Map<String, String> appAttrs = new TreeMap<String, String>();
        boolean tcc;
    }

    static class Fault extends Exception {
        final String code;
        final String detail;
        Fault(String code, String message, String detail) {
            super(message);
            this.code = code;
            this.detail = detail;
        }
        Fault(String code, String message) {
            this(code, message, null);
        }
    }

    /** A request's operation: the service, the name and the parameter elements by position. */
    static class Call {
        String service, op, namespace;
        List<List<Element>> params = new ArrayList<List<Element>>();
        List<String> flat;                  // batch parameters, already flattened to text

        String str(int i) {
            if (flat != null) return i < flat.size() ? flat.get(i) : null;
            return i < params.size() ? params.get(i).get(0).getTextContent() : null;
        }

        List<String> strs(int i) {
            List<String> values = new ArrayList<String>();
            if (flat != null) {
                for (int k = i; k < flat.size(); k++) values.add(flat.get(k));
            } else if (i < params.size()) {
                for (Element e : params.get(i)) {
                    if (e.getTextContent().length() > 0) values.add(e.getTextContent());
                }
            }
            return values;
        }

        /**
         * All Item parameters (key/value elements), wherever the nulls before them put them; the
         * first of a key wins, so new items go before the previous login context.
         */
        Map<String, String> items() {
            Map<String, String> items = new LinkedHashMap<String, String>();
            for (List<Element> param : params) {
                for (Element e : param) {
                    Element key = child(e, "key");
                    if (key != null) {
                        Element value = child(e, "value");
                        items.putIfAbsent(key.getTextContent(), value == null ? "" : value.getTextContent());
                    }
                }
            }
            return items;
        }
    }

    final Map<String, User> users = new TreeMap<String, User>();
    final Map<String, String> items = new TreeMap<String, String>();
    final Map<String, String[]> sessions = new LinkedHashMap<String, String[]>();   // id -> owner, app, time, state
    final Map<String, String[]> jobs = new LinkedHashMap<String, String[]>();       // id -> owner, name, status
    final Map<String, Map<String, List<String>>> datastore = new TreeMap<String, Map<String, List<String>>>();
    final Map<String, List<String>> searches = new LinkedHashMap<String, List<String>>();
    final Map<String, Login> logins = new LinkedHashMap<String, Login>();
    final Map<String, Map<String, String[]>> passcache = new TreeMap<String, Map<String, String[]>>();
    final Map<String, String[]> listeners = new LinkedHashMap<String, String[]>();  // id -> cookie, name, reader
    final List<String> log = new ArrayList<String>();
    private int counter;
    private HttpServer http;
    WsEventPorts events;

    public WsServer(Properties data) {
        for (String key : data.stringPropertyNames()) {
            String[] v = data.getProperty(key).split("\\|", -1);
            String id = key.substring(key.indexOf('.') + 1);
            if (key.startsWith("user.")) {
                User u = new User();
                u.name = id;
                u.password = v[0];
                u.displayName = v.length > 1 ? v[1] : id;
                String flags = v.length > 2 ? v[2] : "";
                u.admin = flags.contains("admin");
                u.aged = flags.contains("aged");
                u.ambiguous = flags.contains("ambiguous");
                users.put(id, u);
            } else if (key.startsWith("item.")) {
                items.put(id, v[0]);
            } else if (key.startsWith("session.")) {
                sessions.put(id, new String[] {v[0], v[1], v.length > 2 ? v[2] : "", "running"});
            } else if (key.startsWith("job.")) {
                jobs.put(id, new String[] {v[0], v[1], "queued"});
            }
        }
    }

    /** Starts the HTTP server and the event ports on loopback; 0 takes a free port. */
    public void start(int port, List<String> eventLines, int eventPort, int helperPort) throws IOException {
        events = new WsEventPorts(eventLines);
        events.start(eventPort, helperPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/axis/services/document/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The operations called so far, as service#operation, batch members included. */
    public synchronized List<String> getCalls() {
        return new ArrayList<String>(log);
    }

    public WsEventPorts getEventPorts() {
        return events;
    }

    public void stop() {
        http.stop(0);
        events.stop();
    }

    public static void main(String[] args) throws Exception {
        String dataFile = null, eventsFile = null;
        int port = 0, eventPort = 0, helperPort = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data": dataFile = args[i + 1]; break;
                case "--events": eventsFile = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--event-port": eventPort = Integer.parseInt(args[i + 1]); break;
                case "--helper-port": helperPort = Integer.parseInt(args[i + 1]); break;
                default: break;
            }
        }
        if (dataFile == null) {
            System.out.println("Usage: WsServer --data FILE [--port N] [--events FILE] [--event-port N] [--helper-port N]");
            return;
        }
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        WsServer server = new WsServer(data);
        server.start(port, WsEventPorts.readLines(eventsFile), eventPort, helperPort);
        System.out.println("SOAP stand-in on " + server.getBaseURL() + " (services under /axis/services/document/)");
        System.out.println("event port " + server.events.getEventPort() + ", client helper port " + server.events.getHelperPort());
    }

    // ---------------------------------------------------------------- HTTP and SOAP

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            byte[] request = in.readAllBytes();
            if (Boolean.getBoolean("ws.trace")) System.out.println(new String(request, StandardCharsets.UTF_8));
            Call call = parse(request);
            synchronized (this) {
                log.add(call.service + "#" + call.op);
            }
            if ("sendBatchRequest".equals(call.op)) {
                reply = envelope(batch(call));
            } else {
                String xml;
                synchronized (this) {
                    xml = dispatch(call, ex.getRequestHeaders().getFirst("Authorization"));
                }
                reply = envelope("<ns:" + call.op + "Response xmlns:ns=\"" + call.namespace + "\"><"
                        + call.op + "Return>" + escape(xml) + "</" + call.op + "Return></ns:" + call.op + "Response>");
            }
        } catch (Fault f) {
            status = 500;
            reply = envelope("<soapenv:Fault><faultcode>soapenv:" + f.code + "</faultcode><faultstring>"
                    + escape(f.getMessage()) + "</faultstring>"
                    + (f.detail == null ? "" : "<detail><info>" + escape(f.detail) + "</info></detail>")
                    + "</soapenv:Fault>");
        } catch (Exception e) {
            status = 500;
            reply = envelope("<soapenv:Fault><faultcode>soapenv:Server.Exception</faultcode><faultstring>"
                    + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Call parse(byte[] request) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = child(doc.getDocumentElement(), "Body");
        Element op = firstElement(body);
        Call call = new Call();
        call.op = op.getLocalName();
        call.namespace = op.getNamespaceURI();
        call.service = call.namespace.substring(call.namespace.lastIndexOf('/') + 1);
        String last = null;
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (!n.getLocalName().equals(last)) {
                    call.params.add(new ArrayList<Element>());
                    last = n.getLocalName();
                }
                call.params.get(call.params.size() - 1).add((Element) n);
            }
        }
        return call;
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Each request of the batch runs as its own call; the replies come back as Resp beans. */
    private String batch(Call call) throws Fault {
        String paramNs = call.namespace.substring(0, call.namespace.indexOf("/document/")) + "/param";
        List<String> replies = new ArrayList<String>();
        if (call.params.size() > 1) {
            for (Element rq : call.params.get(1)) {
                Call sub = new Call();
                String urn = child(rq, "urnName").getTextContent();
                sub.namespace = urn;
                sub.service = urn.substring(urn.lastIndexOf('/') + 1);
                sub.op = child(rq, "methodName").getTextContent();
                sub.flat = new ArrayList<String>();
                Element params = child(rq, "parameters");
                for (Node n = params == null ? null : params.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && n.getTextContent().length() > 0) sub.flat.add(n.getTextContent());
                }
                synchronized (this) {
                    log.add(sub.service + "#" + sub.op);
                    try {
                        replies.add(dispatch(sub, null));
                    } catch (Fault f) {
                        replies.add(response("<attr name=\"faultcode\">" + f.code + "</attr>"));
                    }
                }
            }
        }
        StringBuilder b = new StringBuilder("<ns:sendBatchRequestResponse xmlns:ns=\"" + call.namespace + "\">"
                + "<sendBatchRequestReturn xsi:type=\"soapenc:Array\" soapenc:arrayType=\"ns2:Resp[" + replies.size()
                + "]\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns2=\"" + paramNs + "\">");
        for (String r : replies) {
            b.append("<item xsi:type=\"ns2:Resp\"><XML>").append(escape(r)).append("</XML></item>");
        }
        return b.append("</sendBatchRequestReturn></ns:sendBatchRequestResponse>").toString();
    }

    // ---------------------------------------------------------------- operations

    private String dispatch(Call c, String authorization) throws Fault {
        String key = c.service + "#" + c.op;
        switch (key) {
            case "webtopsession#authenticate":
                return authenticate(c.str(0), c.str(1), null);
            case "webtopsession#authenticateExt":
                return authenticate(c.str(0), c.str(1), c.items());
            case "externalauth#setSessionIdentity":
                return externalIdentity(authorization);
            case "webtopsession#lookupSession":
            case "webtopsession#refreshClientInfo":
            case "webtopsession#associateTCC":
                return sessionXml(login(c.str(0)), false);
            case "webtopsession#modifySession": {
                Login l = login(c.str(0));
                for (Map.Entry<String, String> e : c.items().entrySet()) {
                    if (e.getValue().length() == 0) l.appAttrs.remove(e.getKey());
                    else l.appAttrs.put(e.getKey(), e.getValue());
                }
                return sessionXml(l, false);
            }
            case "webtopsession#restart": {
                Login l = login(c.str(0));
                logins.remove(l.cookie);
                l.cookie = newCookie(l.user);
                logins.put(l.cookie, l);
                return sessionXml(l, true);
            }
            case "webtopsession#setTCCConfiguration":
            case "webtopsession#setTCCConfigurationOverrides":
                login(c.str(0));
                return status("configured");
            case "webtopsession#startTCC": {
                Login l = login(c.str(0));
                l.tcc = true;
                return response(attr("codefragment", "tcc:" + c.str(1)) + attr("server", "127.0.0.1")
                        + attr("port", Integer.toString(events.getHelperPort())) + attr("connectioncookie", "cc-" + l.sessionId)
                        + attr("security", "none"));
            }
            case "webtopsession#endSession":
            case "webtopsession#endMultiViewSession": {
                Login l = login(c.str(0));
                logins.remove(l.cookie);
                return status("ended");
            }
            case "user#lookupUser":
            case "user#lookupPrefs": {
                Login l = login(c.str(0));
                return response(obj("applicationattributes", attr("cn", l.appAttrs.get("cn"))));
            }
            case "user#modifyPrefs":
                login(c.str(0)).appAttrs.putAll(c.items());
                return status("modified");
            case "user#getPasswordEntry": {
                Login l = login(c.str(0));
                String[] entry = passcache(l).get(c.str(1));
                if (entry == null) throw new Fault("Client.DoesNotExist", "No password cache entry " + c.str(1));
                return response(obj("passwordentry", attr("profile", c.str(1)) + attr("password", entry[0]) + attr("passwordhint", entry[1])));
            }
            case "user#setPasswordEntry":
                passcache(login(c.str(0))).put(c.str(1), new String[] {c.str(2), c.str(3) == null ? "" : c.str(3)});
                return status("stored");
            case "utility#passcacheMigrate": {
                Login l = login(c.str(0));
                if (!users.get(l.user).password.equals(c.str(1))) throw new Fault("Client.LoginFailed", "Old password is wrong");
                return status("migrated " + passcache(l).size());
            }
            case "utility#sendKeepAlive":
                login(c.str(0));
                return status("alive");
            case "webtopcontent#lookupWebtopItems":
            case "webtopcontent#searchWebtopContent":
            case "webtopcontent#searchWebtopContentHierarchy": {
                login(c.str(0));
                List<String> ids = c.op.equals("lookupWebtopItems") ? c.strs(1) : null;
                String query = ids == null ? c.str(1) : null;
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String> e : items.entrySet()) {
                    boolean match = ids != null ? ids.contains(e.getKey())
                            : query == null || query.equals("*") || e.getValue().toLowerCase().contains(query.toLowerCase());
                    if (match) b.append(obj("webtopitem", attr("scottawebtopobjectname", e.getKey()) + attr("cn", e.getValue())));
                }
                return response(b.toString());
            }
            case "emulatorsession#startSession": {
                Login l = login(c.str(0));
                if (!items.containsKey(c.str(1))) throw new Fault("Client.DoesNotExist", "No application " + c.str(1));
                String id = "es" + (++counter);
                sessions.put(id, new String[] {l.user, c.str(1), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "running"});
                return response(sessionObj(id));
            }
            case "emulatorsession#resumeSession":
            case "emulatorsession#suspendSession": {
                String[] s = ownSession(login(c.str(0)), c.str(1));
                s[3] = c.op.equals("resumeSession") ? "running" : "suspended";
                return response(sessionObj(c.str(1)));
            }
            case "emulatorsession#endSession":
            case "emulatorsession#endSessions": {
                Login l = login(c.str(0));
                for (String id : c.strs(1)) {
                    ownSession(l, id);
                    sessions.remove(id);
                }
                return status("ended");
            }
            case "emulatorsession#lookupSessions":
            case "emulatorsession#search": {
                Login l = login(c.str(0));
                List<String> ids = c.op.equals("lookupSessions") ? c.strs(1) : null;
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String[]> e : sessions.entrySet()) {
                    if (e.getValue()[0].equals(l.user) && (ids == null || ids.contains(e.getKey()))) b.append(sessionObj(e.getKey()));
                }
                return response(b.toString());
            }
            case "print#countJobs":
                return response(attr("count", Integer.toString(ownJobs(login(c.str(0)), null).size())));
            case "print#lookupJobs":
            case "print#search": {
                Login l = login(c.str(0));
                StringBuilder b = new StringBuilder();
                for (String id : ownJobs(l, c.op.equals("lookupJobs") ? c.strs(1) : null)) {
                    String[] j = jobs.get(id);
                    b.append(obj("printjob", attr("jobid", id) + attr("name", j[1]) + attr("status", j[2])));
                }
                return response(b.toString());
            }
            case "print#printJobs":
            case "print#printAllJobs":
            case "print#cancelJobs":
            case "print#cancelAllJobs": {
                Login l = login(c.str(0));
                List<String> ids = ownJobs(l, c.op.endsWith("AllJobs") ? null : c.strs(1));
                if (ids.isEmpty()) throw new Fault("Client.JobsNotFound", "No such print jobs");
                for (String id : ids) {
                    if (c.op.startsWith("print")) jobs.get(id)[2] = "printing";
                    else jobs.remove(id);
                }
                return response(attr("count", Integer.toString(ids.size())));
            }
            case "event#registerClientSideEventListener": {
                Login l = login(c.str(0));
                String id = "L" + (++counter);
                listeners.put(id, new String[] {l.cookie, c.str(1), c.str(4)});
                events.listenerRegistered(c.str(4));
                return response(attr("eventlistenerid", id));
            }
            case "event#listEventListeners": {
                Login l = login(c.str(0));
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String[]> e : listeners.entrySet()) {
                    if (e.getValue()[0].equals(l.cookie)) b.append(obj("eventlistener", attr("eventlistenerid", e.getKey()) + attr("eventname", e.getValue()[1])));
                }
                return response(b.toString());
            }
            case "event#deregisterNamedEventListeners":
            case "event#deregisterEventListeners":
            case "event#deregisterAllEventListeners": {
                Login l = login(c.str(0));
                List<String> named = c.strs(1);
                int removed = 0;
                for (Iterator<Map.Entry<String, String[]>> it = listeners.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String[]> e = it.next();
                    boolean match = c.op.equals("deregisterNamedEventListeners") ? named.contains(e.getValue()[1])
                            : c.op.equals("deregisterEventListeners") ? named.contains(e.getKey()) : true;
                    if (e.getValue()[0].equals(l.cookie) && match) {
                        it.remove();
                        removed++;
                    }
                }
                return response(attr("count", Integer.toString(removed)));
            }
            case "event#fireEvent": {
                Login l = login(c.str(0));
                int sent = 0;
                for (String[] e : listeners.values()) {
                    if (e[0].equals(l.cookie) && e[1].equals(c.str(1))) {
                        sent += events.pushToHelper(e[2], c.str(1), "fire", c.str(2));
                    }
                }
                return response(attr("count", Integer.toString(sent)));
            }
            case "admin#runCommand": {
                Login l = login(c.str(0));
                if ("version".equals(c.str(2))) return response(attr("version", "stand-in 1.0"));
                if (!users.get(l.user).admin) throw new Fault("Client.PermissionDenied", "Administrators only");
                throw new Fault("Server.NoOperationMatch", "Unknown command " + c.str(2));
            }
            default:
                if (c.service.equals("datastore")) {
                    return datastore(c);
                }
                throw new Fault("Server.NoOperationMatch", "The stand-in does not serve " + key);
        }
    }

    private String authenticate(String name, String password, Map<String, String> extra) throws Fault {
        User u = users.get(name);
        if (u == null || !u.password.equals(password)) {
            throw new Fault("Client.LoginFailed", "Login failed");
        }
        String owner = name;
        if (u.aged) {
            String newPassword = extra == null ? null : extra.get("newpassword");
            if (newPassword == null || newPassword.length() == 0) {
                throw new Fault("Client.PasswordAged", "Password has expired", response(
                        obj("additionalcreds", obj("cred", attr("attrname", "newpassword") + attr("prompt", "New password")))
                        + obj("logincontext", attr("loginstep", "passwordaged"))));
            }
            u.password = newPassword;
            u.aged = false;
        }
        if (u.ambiguous) {
            String choice = extra == null ? null : extra.get("scottauser");
            if (choice == null || !(choice.equals(name + "1") || choice.equals(name + "2"))) {
                throw new Fault("Client.AmbiguousLogin", "More than one account matches", response(
                        obj("additionalcreds", obj("cred", attr("attrname", "scottauser") + attr("prompt", "Account")))
                        + obj("logincontext", attr("loginstep", "ambiguous")
                                + attr("scottauser", "prompt=Account (" + name + "1 or " + name + "2);min=1"))));
            }
            owner = choice;
        }
        return sessionXml(newLogin(u, owner), true);
    }

    private String externalIdentity(String authorization) throws Fault {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new Fault("Client.NoAuthentication", "No identity asserted");
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        User u = users.get(colon < 0 ? pair : pair.substring(0, colon));
        if (u == null || colon < 0 || !u.password.equals(pair.substring(colon + 1))) {
            throw new Fault("Client.LoginFailed", "Identity refused");
        }
        return sessionXml(newLogin(u, u.name), true);
    }

    private Login newLogin(User u, String owner) {
        Login l = new Login();
        l.user = u.name;
        l.owner = owner;
        l.cookie = newCookie(u.name);
        l.sessionId = "ws" + (++counter);
        l.appAttrs.put("cn", u.displayName);
        logins.put(l.cookie, l);
        return l;
    }

    /** A cookie ends in ":view", as the client's endSession batch expects. */
    private String newCookie(String user) {
        return "tok-" + user + "-" + (++counter) + ":main";
    }

    private Login login(String cookie) throws Fault {
        Login l = cookie == null ? null : logins.get(cookie);
        if (l == null) throw new Fault("Client.InvalidSessionCookie", "Unknown session cookie " + cookie);
        return l;
    }

    private String sessionXml(Login l, boolean withCookie) {
        StringBuilder app = new StringBuilder();
        for (Map.Entry<String, String> e : l.appAttrs.entrySet()) app.append(attr(e.getKey(), e.getValue()));
        return response((withCookie ? attr("scottasessioncookie", l.cookie) : "")
                + attr("isadministrator", Boolean.toString(users.get(l.user).admin))
                + obj("webtopsession",
                        obj("serverattributes", attr("scottasessionid", l.sessionId) + attr("scottasessionowner", USER_PREFIX + l.owner))
                        + obj("applicationattributes", app.toString())
                        + obj("connectionattributes", attr("tccconnection", Boolean.toString(l.tcc))
                                + (l.tcc ? attr("tccport", Integer.toString(events.getHelperPort())) : ""))));
    }

    private Map<String, String[]> passcache(Login l) {
        return passcache.computeIfAbsent(l.owner, k -> new TreeMap<String, String[]>());
    }

    private String[] ownSession(Login l, String id) throws Fault {
        String[] s = id == null ? null : sessions.get(id);
        if (s == null || !s[0].equals(l.user)) throw new Fault("Client.DoesNotExist", "No session " + id);
        return s;
    }

    private String sessionObj(String id) {
        String[] s = sessions.get(id);
        return obj("emulatorsession", attr("scottasessionid", id) + attr("scottasessionappname", s[1])
                + (s[2].length() > 0 ? attr("scottasessionlaunchtime", s[2]) : "") + attr("scottasessionstate", s[3]));
    }

    private List<String> ownJobs(Login l, List<String> ids) {
        List<String> own = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : jobs.entrySet()) {
            if (e.getValue()[0].equals(l.user) && (ids == null || ids.contains(e.getKey()))) own.add(e.getKey());
        }
        return own;
    }

    private String datastore(Call c) throws Fault {
        Login l = login(c.str(0));
        if (!users.get(l.user).admin) throw new Fault("Client.PermissionDenied", "Administrators only");
        String id = c.str(1);
        switch (c.op) {
            case "create": {
                if (datastore.containsKey(id)) throw new Fault("Client.ObjectExists", "Object exists: " + id);
                Map<String, List<String>> attrs = new TreeMap<String, List<String>>();
                for (Map.Entry<String, String> e : c.items().entrySet()) attrs.put(e.getKey(), listOf(e.getValue()));
                datastore.put(id, attrs);
                return status("created");
            }
            case "modify":
            case "modifyReplace": {
                Map<String, List<String>> attrs = object(id);
                for (Map.Entry<String, String> e : c.items().entrySet()) {
                    if (c.op.equals("modify")) attrs.computeIfAbsent(e.getKey(), k -> new ArrayList<String>()).add(e.getValue());
                    else attrs.put(e.getKey(), listOf(e.getValue()));
                }
                return status("modified");
            }
            case "lookup":
                object(id);
                return response(dsObj(id));
            case "delete":
            case "deleteObjects": {
                List<String> ids = c.op.equals("delete") ? listOf(id) : new ArrayList<String>(c.strs(1));
                boolean recursive = "true".equals(c.str(2));
                for (String one : ids) {
                    object(one);
                    datastore.keySet().removeIf(k -> k.equals(one) || (recursive && k.startsWith(one + "/")));
                }
                return status("deleted");
            }
            case "rename":
                object(id);
                datastore.put(c.str(2), datastore.remove(id));
                return status("renamed");
            case "count":
                return response(attr("count", Integer.toString(matching(id).size())));
            case "search": {
                StringBuilder b = new StringBuilder();
                for (String one : matching(id)) b.append(dsObj(one));
                return response(b.toString());
            }
            case "searchStart": {
                String key = "q" + (++counter);
                searches.put(key, matching(id));
                return response(attr("searchid", key) + page(key, Integer.parseInt(c.str(5))));
            }
            case "searchNext":
                if (!searches.containsKey(id)) throw new Fault("Client.DoesNotExist", "No search " + id);
                return response(page(id, Integer.parseInt(c.str(2))));
            case "searchEnd":
                searches.remove(id);
                return status("ended");
            default:
                throw new Fault("Server.NoOperationMatch", "The stand-in does not serve datastore#" + c.op);
        }
    }

    private Map<String, List<String>> object(String id) throws Fault {
        Map<String, List<String>> attrs = id == null ? null : datastore.get(id);
        if (attrs == null) throw new Fault("Client.DoesNotExist", "No object " + id);
        return attrs;
    }

    private List<String> matching(String query) {
        List<String> ids = new ArrayList<String>();
        for (String id : datastore.keySet()) {
            if (query == null || query.equals("*") || id.contains(query)) ids.add(id);
        }
        return ids;
    }

    private String page(String key, int count) {
        List<String> left = searches.get(key);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count && !left.isEmpty(); i++) b.append(dsObj(left.remove(0)));
        return b.toString();
    }

    private String dsObj(String id) {
        StringBuilder b = new StringBuilder(attr("objectid", id));
        for (Map.Entry<String, List<String>> e : datastore.get(id).entrySet()) {
            for (String v : e.getValue()) b.append(attr(e.getKey(), v));
        }
        return obj("object", b.toString());
    }

    private static List<String> listOf(String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }

    static String response(String content) {
        return "<tta:response xmlns:tta=\"" + TTA + "\">" + content + "</tta:response>";
    }

    static String obj(String name, String content) {
        return "<obj name=\"" + name + "\">" + content + "</obj>";
    }

    static String attr(String name, String value) {
        return value == null ? "" : "<attr name=\"" + escape(name) + "\">" + escape(value) + "</attr>";
    }

    static String status(String value) {
        return response(attr("status", value));
    }
}
