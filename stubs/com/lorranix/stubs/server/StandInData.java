// Stand-in data (not part of the product): the users, directory objects and applications the
// server stand-in answers from, read from a small text file the user gives:
//
//   # comment
//   [server]                        software, version, tfnprefix; other keys become negotiation
//   software = Server stand-in      features (LaunchSettings keys such as "webtop page")
//   [user alice]                    password; other keys become login reply features
//   password = alicepw              ("display name", theme, ...)
//   [object .../_ens/o=Example/cn=XTerm]
//   kind = xde                      application kind: picks the SessionKind after AIP/L
//   credentials = alice:apppw       optional: the AIP/L credentials dialog must be answered so
//   aged = newpw                    optional: the password-aged dialog; the answer must set it
//   anything = value                every key is an attribute of the object (lower-case names)
//   [kind xde]
//   class = some.SessionKind        optional: a SessionKind class for a kind, by name
//   [session S1]                    a session the server has handed out (e.g. to the TCC): its
//   object = XTerm                  application (as an object name or its last part), the
//   cookie = K1                     cookie its AIP/L logon must carry and its user; it waits
//   user = joe                      for a logon from start-up on, for any number of logons
package com.lorranix.stubs.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInData {
    final Map<String, String> server = new LinkedHashMap<>();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    /** Directory objects by full name; each holds its attributes with lower-case names. */
    final Map<String, Map<String, String>> objects = new LinkedHashMap<>();
    /** The sessions the file names, by session id: object, cookie, user. */
    final Map<String, Map<String, String>> sessions = new LinkedHashMap<>();

    public static StandInData load(String file) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return parse(r);
        }
    }

    public static StandInData parse(Reader reader) throws IOException {
        StandInData data = new StandInData();
        BufferedReader in = new BufferedReader(reader);
        Map<String, String> section = null;
        String line;
        int number = 0;
        while ((line = in.readLine()) != null) {
            number++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String head = line.substring(1, line.length() - 1).trim();
                int space = head.indexOf(' ');
                String type = space < 0 ? head : head.substring(0, space);
                String name = space < 0 ? "" : head.substring(space + 1).trim();
                section = new LinkedHashMap<>();
                if (type.equals("server")) {
                    section = data.server;
                } else if (type.equals("user")) {
                    data.users.put(name, section);
                } else if (type.equals("object")) {
                    data.objects.put(name, section);
                } else if (type.equals("session")) {
                    data.sessions.put(name, section);
                } else if (type.equals("kind")) {
                    section.put("kind", name);
                    data.kindClasses.add(section);
                } else {
                    throw new IOException("line " + number + ": unknown section " + type);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq < 0) {
                throw new IOException("line " + number + ": expected [section] or key = value");
            }
            section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
        }
        return data;
    }

    final List<Map<String, String>> kindClasses = new ArrayList<>();

    /** Registers the SessionKind classes the file names. */
    void registerKinds() throws ReflectiveOperationException {
        for (Map<String, String> k : kindClasses) {
            SessionKinds.register(k.get("kind"), (SessionKind) Class.forName(k.get("class"))
                    .getDeclaredConstructor().newInstance());
        }
    }

    /** The object an application name (full name or last part) stands for, or null. */
    synchronized Map<String, String> findApplication(String name) {
        if (name == null) {
            return null;
        }
        if (objects.containsKey(name)) {
            return objects.get(name);
        }
        for (Map.Entry<String, Map<String, String>> e : objects.entrySet()) {
            String full = e.getKey();
            String last = full.substring(full.lastIndexOf('/') + 1);
            if (last.equalsIgnoreCase(name) || last.equalsIgnoreCase("cn=" + name)
                    || full.endsWith("/" + name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Names of the objects in scope under base: 0 the base itself, 1 its children, 2 the subtree. */
    synchronized List<String> search(String base, int scope) {
        List<String> found = new ArrayList<>();
        String prefix = base.endsWith("/") ? base : base + "/";
        for (String name : objects.keySet()) {
            if (name.equals(base)) {
                if (scope != 1) {
                    found.add(name);
                }
            } else if (scope != 0 && name.startsWith(prefix)
                    && (scope == 2 || name.indexOf('/', prefix.length()) < 0)) {
                found.add(name);
            }
        }
        return found;
    }
}
