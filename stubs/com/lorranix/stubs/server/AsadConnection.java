// Server stand-in (not part of the product): one client's ASAD connection. Each request frame
// ("ASAD", u32 length, ...) is read with the client's own AsadMessage classes and answered on the
// same transaction id.
package com.lorranix.stubs.server;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.AsadActor;
import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadChangeNotifyParamEvent;
import com.lorranix.tta.asad.AsadChangeNotifyParamRequest;
import com.lorranix.tta.asad.AsadChangeNotifyParamResponse;
import com.lorranix.tta.asad.AsadCommand;
import com.lorranix.tta.asad.AsadEmptyPacket;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadLoginParamResponse;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadModifyParamRequest;
import com.lorranix.tta.asad.AsadModifyParamResponse;
import com.lorranix.tta.asad.AsadNegotiateParamResponse;
import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.asad.AsadObjectHeader;
import com.lorranix.tta.asad.AsadSearchParamResponse;
import com.lorranix.tta.asad.AsadValueEntry;
import com.lorranix.tta.asad.BinaryValue;
import com.lorranix.tta.asad.CreateParamRequest;
import com.lorranix.tta.asad.CreateParamResponse;
import com.lorranix.tta.asad.Feature;
import com.lorranix.tta.asad.FeatureList;
import com.lorranix.tta.asad.LoginParamRequest;
import com.lorranix.tta.asad.NameValue;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.client.platform.TextUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AsadConnection implements Runnable {
    /**
     * Reply status for a refused login (the client forgets its retained login request) and for a
     * launch on a connection that has not logged in.
     */
    static final int STATUS_REFUSED = 12;
    /** Reply status for a launch of an application the data file doesn't hold. */
    static final int STATUS_NO_APPLICATION = 7;
    /** Reply status for a modify of an object the data file doesn't hold (a data store failure). */
    static final int STATUS_NO_OBJECT = 18;

    private final ServerStandIn server;
    private final Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private String user;

    AsadConnection(ServerStandIn server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            while (true) {
                AsadMessage request = read();
                if (request == null) {
                    break;
                }
                handle(request);
            }
        } catch (IOException e) {
            ServerStandIn.log("ASAD connection: " + e);
        } finally {
            synchronized (server.watchers) {
                server.watchers.removeIf(w -> w.connection == this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private AsadMessage read() throws IOException {
        byte[] head = new byte[8];
        try {
            in.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        if (head[0] != 'A' || head[1] != 'S' || head[2] != 'A' || head[3] != 'D') {
            throw new IOException("bad magic");
        }
        int size = (head[4] & 0xff) | (head[5] & 0xff) << 8 | (head[6] & 0xff) << 16 | (head[7] & 0xff) << 24;
        byte[] data = new byte[size];
        System.arraycopy(head, 0, data, 0, 8);
        in.readFully(data, 8, size - 8);
        return new AsadMessage(new TvPacket(data));
    }

    private void handle(AsadMessage request) throws IOException {
        int command = request.getCommand().getCommand();
        switch (command) {
        case 0:
            negotiate(request);
            break;
        case 1:
            login(request);
            break;
        case 6:
            create(request);
            break;
        case 9:
            modify(request);
            break;
        case 10:
            search(request);
            break;
        default:
            // 2 (keep-alive and the idle request) and anything else: status 0, empty answer
            reply(request, command, 0, new AsadEmptyPacket(), null);
            break;
        }
    }

    private void negotiate(AsadMessage request) throws IOException {
        AsadNegotiateParamResponse rsp = new AsadNegotiateParamResponse();
        rsp.setType(1);
        rsp.setVersionToUse(3);
        rsp.setMaxTransactionHistory(64);
        Map<String, String> s = server.data.server;
        rsp.setTfnPrefix(new NameValue(s.getOrDefault("tfnprefix", ".../_ens")));
        rsp.setSoftware(new StringValue(s.getOrDefault("software", "Server stand-in")));
        rsp.setVersion(new StringValue(s.getOrDefault("version", "4.0.0")));
        Map<String, String> features = new LinkedHashMap<>(s);
        features.remove("tfnprefix");
        features.remove("software");
        features.remove("version");
        rsp.setFeatures(featureList(features));
        reply(request, 0, 0, rsp, null);
    }

    private void login(AsadMessage request) throws IOException {
        LoginParamRequest lp = new LoginParamRequest(request.getParam());
        AsadLoginParamResponse rsp = new AsadLoginParamResponse();
        AsadListPacket names = new AsadListPacket(new NameValue());
        int status;
        if (lp.getCredentialType() == 3) {
            // the anonymous probe: log out
            if (user != null) {
                ServerStandIn.log("logout " + user);
            }
            user = null;
            status = 0;
            rsp.setFeatures(featureList(new LinkedHashMap<>()));
        } else {
            String name = lp.getBasename().getString();
            byte[] cred = lp.getCredentialValue().getBytes();
            String password = cred == null ? "" : new String(TextUtil.xorBytes(cred), StandardCharsets.UTF_8);
            Map<String, String> entry = server.data.users.get(name);
            if (entry != null && password.equals(entry.get("password"))) {
                user = name;
                status = 0;
                names.add(new NameValue(name));
                names.add(new NameValue(server.newToken()));
                Map<String, String> features = new LinkedHashMap<>(entry);
                features.remove("password");
                rsp.setFeatures(featureList(features));
                rsp.setHasFeatures(1);
                ServerStandIn.log("login " + name);
            } else {
                status = STATUS_REFUSED;
                rsp.setFeatures(featureList(new LinkedHashMap<>()));
                ServerStandIn.log("login refused for " + name);
            }
        }
        rsp.setNames(names);
        rsp.setNamesLength(names.size());
        rsp.setExtraCredentialsInfo(new BinaryValue(new byte[0]));
        rsp.setDisambiguation(new AsadListPacket(new AsadAttribute()));
        rsp.setDisambiguationLength(0);
        AsadActor actor = new AsadActor();
        actor.setActorId(status == 0 && user != null ? server.newActor() : 0);
        rsp.setActor(actor);
        reply(request, 1, status, rsp, null);
    }

    private void create(AsadMessage request) throws IOException {
        CreateParamRequest cp = new CreateParamRequest(request.getParam());
        Map<String, String> sent = attributes(cp.getObject());
        String appName = sent.get("scottasessionappname");
        if (appName == null && cp.getObject().getHeader().getName() != null) {
            // a service launch (print) names its service object as the new object's name
            appName = cp.getObject().getHeader().getName().getString();
        }
        if (user == null) {
            ServerStandIn.log("launch refused: not logged in, " + appName);
            reply(request, 6, STATUS_REFUSED, new AsadEmptyPacket(), "Not logged in");
            return;
        }
        Map<String, String> app = server.data.findApplication(appName);
        if (app == null) {
            ServerStandIn.log("launch refused: unknown application " + appName);
            reply(request, 6, STATUS_NO_APPLICATION, new AsadEmptyPacket(),
                    "Unknown application: " + appName);
            return;
        }
        String id = server.newToken();
        Map<String, String> session = new LinkedHashMap<>(app);
        session.putAll(sent);
        session.put("scottasessionid", id);
        session.put("scottasessionport", Integer.toString(server.getAipPort()));
        session.put("scottasessionexternaldnsname", server.host);
        session.put("scottasessionpeerdnsname", server.host);
        session.put("scottasessioncookie", server.newToken());
        session.put("scottasessionappname", appName);
        if (user != null && !session.containsKey("scottasessionusername")) {
            session.put("scottasessionusername", user);
        }
        synchronized (server.sessions) {
            server.sessions.put(id, session);
        }
        Map<String, String> answer = new LinkedHashMap<>();
        for (String key : new String[] {"scottasessionid", "scottasessionport",
                "scottasessionexternaldnsname", "scottasessionpeerdnsname", "scottasessioncookie"}) {
            answer.put(key, session.get(key));
        }
        CreateParamResponse rsp = new CreateParamResponse();
        rsp.setName(new NameValue(cp.getParent().getString() + id));
        rsp.setObject(object(cp.getParent().getString() + id, answer));
        ServerStandIn.log("launch " + appName + " as session " + id);
        reply(request, 6, 0, rsp, null);
    }

    private void modify(AsadMessage request) throws IOException {
        AsadModifyParamRequest mp = new AsadModifyParamRequest(request.getParam());
        String name = mp.getName().getString();
        int done = 0;
        Map<String, String> target;
        Map<String, String> old = null;
        synchronized (server.data) {
            target = server.data.objects.get(name);
            if (target != null) {
                old = new LinkedHashMap<>(target);
                for (Enumeration e = mp.getAttributes().elements(); e.hasMoreElements(); ) {
                    AsadAttribute a = (AsadAttribute) e.nextElement();
                    target.put(a.getName().getString().toLowerCase(), firstValue(a));
                    done++;
                }
            }
        }
        AsadModifyParamResponse rsp = new AsadModifyParamResponse();
        rsp.setNumSucceeded(done);
        reply(request, 9, target == null ? STATUS_NO_OBJECT : 0, rsp, null);
        if (target != null) {
            server.notifyChange(name, old, target);
        }
    }

    private void search(AsadMessage request) throws IOException {
        AsadChangeNotifyParamRequest sp = new AsadChangeNotifyParamRequest(request.getParam());
        AsadListPacket objects = new AsadListPacket(new AsadObject());
        List<String> names = server.data.search(sp.getName().getString(), sp.getScope());
        for (String name : names) {
            objects.add(object(name, server.data.objects.get(name)));
        }
        AsadSearchParamResponse results = new AsadSearchParamResponse();
        results.setEstimatedNumberExist(names.size());
        results.setInfoLevel(sp.getInfoLevel());
        results.setObjects(objects);
        results.setObjectsLength(objects.size());
        AsadChangeNotifyParamResponse rsp = new AsadChangeNotifyParamResponse();
        rsp.setNotifyLevel(sp.getNotifyLevel());
        rsp.setTtl(0);
        rsp.setSearchResults(results);
        synchronized (server.watchers) {
            server.watchers.add(new ServerStandIn.Watch(this, request, sp.getName().getString(),
                    sp.getScope()));
        }
        reply(request, 10, 0, rsp, null);
    }

    /** A change-notify event (command 11, event 8 = modified) on a watched search's tid. */
    void event(ServerStandIn.Watch watch, String name, Map<String, String> old, Map<String, String> now)
            throws IOException {
        AsadChangeNotifyParamEvent event = new AsadChangeNotifyParamEvent();
        // the event's fields travel only at info level 1
        event.setInfoLevel(1);
        event.setChangeId(System.currentTimeMillis());
        event.setEvent(8);
        event.setOldObjectSet(1);
        event.setOldObject(object(name, old));
        event.setNewObjectSet(1);
        event.setNewObject(object(name, now));
        reply(watch.request, 11, 0, event, null);
    }

    private void reply(AsadMessage request, int command, int status, TvPacket param, String error)
            throws IOException {
        AsadMessage m = new AsadMessage();
        m.setProtocolVersion(3);
        m.setFlagEncrypted((byte) 0);
        m.setFlagCompressed((byte) 0);
        m.setFlagResponseExpected((byte) 0);
        m.setFlagReliableDelivery((byte) 0);
        m.setFlagPrerequisiteMustSucceed((byte) 0);
        m.setFlagOperationProperties((byte) 0);
        m.setTransactionId(request.getTransactionId());
        m.setPrerequisiteTransactionId(0);
        m.setErrorCode(status);
        m.setLocale(0);
        AsadCommand c = new AsadCommand();
        c.setCommand(command);
        m.setCommand(c);
        m.setActors(new AsadListPacket(new AsadActor()));
        m.setActorsLength(0);
        m.setParam(param);
        m.setParamLength(param.sizeInBytes());
        if (error != null) {
            AsadListPacket errors = new AsadListPacket(new AsadAttribute());
            errors.add(attribute("error", error));
            m.setFlagExtendedErrorInfo((byte) 1);
            m.setExtendedErrors(errors);
            m.setExtendedErrorLength(1);
        } else {
            m.setFlagExtendedErrorInfo((byte) 0);
        }
        synchronized (this) {
            out.write(m.asPacket().getData(), 0, m.sizeInBytes());
            out.flush();
        }
    }

    private static FeatureList featureList(Map<String, String> values) {
        AsadListPacket items = new AsadListPacket(new Feature());
        for (Map.Entry<String, String> e : values.entrySet()) {
            Feature f = new Feature();
            f.setName(new StringValue(e.getKey()));
            f.setBinaryData(new BinaryValue(new StringValue(e.getValue())));
            items.add(f);
        }
        FeatureList list = new FeatureList();
        list.setItems(items);
        list.setItemCount(items.size());
        return list;
    }

    private static AsadAttribute attribute(String name, String value) {
        AsadValueEntry v = new AsadValueEntry();
        v.setSyntaxAtom(1);
        v.setLocale(0);
        v.setValue(new BinaryValue(new StringValue(value)));
        AsadListPacket values = new AsadListPacket(new AsadValueEntry());
        values.add(v);
        AsadAttribute a = new AsadAttribute();
        a.setName(new StringValue(name));
        a.setValues(values);
        a.setValuesLength(1);
        return a;
    }

    static AsadObject object(String name, Map<String, String> attributes) {
        AsadObjectHeader header = new AsadObjectHeader();
        header.setName(new NameValue(name));
        header.setSerial(0L);
        header.setRefresh(0L);
        header.setMinimumTtl(0L);
        header.setMaximumTtl(0L);
        header.setTypeAtom(1);
        AsadListPacket list = new AsadListPacket(new AsadAttribute());
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            list.add(attribute(e.getKey(), e.getValue()));
        }
        AsadObject o = new AsadObject();
        o.setHeader(header);
        o.setAttributes(list);
        o.setAttributesLength(list.size());
        return o;
    }

    /** The first value of an attribute as text: strings as sent, integers and booleans decoded. */
    private static String firstValue(AsadAttribute a) {
        Enumeration values = a.getValues().elements();
        if (!values.hasMoreElements()) {
            return "";
        }
        AsadValueEntry v = (AsadValueEntry) values.nextElement();
        switch (v.getSyntaxAtom()) {
        case 6:
            return Boolean.toString(v.getValue().getBoolean());
        default:
            return v.getValue().getString();
        }
    }

    private static Map<String, String> attributes(AsadObject o) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Enumeration e = o.getAttributes().elements(); e.hasMoreElements(); ) {
            AsadAttribute a = (AsadAttribute) e.nextElement();
            if (a.getValuesLength() > 0) {
                map.put(a.getName().getString().toLowerCase(), firstValue(a));
            }
        }
        return map;
    }
}
