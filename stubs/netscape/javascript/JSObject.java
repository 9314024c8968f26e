// Stand-in for the browser's netscape.javascript.JSObject: the window of a page of the host example
// (com.lorranix.stubs.host.AppletHost). It prints each script call and keeps what a page script would
// get: members set by the page (js:name=value host arguments) or by the applets.
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSObject {

    private static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new HashMap<>());
    private static final JSObject defaultWindow = new JSObject();

    private final Map<String, Object> members = Collections.synchronizedMap(new HashMap<>());
    /** The scripts evaluated and functions called in this window, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** Puts an applet on the page whose window this is. */
    public static void place(Applet applet, JSObject window) {
        windows.put(applet, window);
    }

    public static JSObject getWindow(Applet applet) {
        JSObject window = windows.get(applet);
        return window != null ? window : defaultWindow;
    }

    /** Runs a script: a script that names a member gives that member's value. */
    public Object eval(String script) {
        System.out.println("eval " + script);
        calls.add(script);
        return members.get(script);
    }

    public Object call(String name, Object[] args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; args != null && i < args.length; i++)
            text.append(i > 0 ? "," : "").append(args[i]);
        System.out.println("call " + text.append(')'));
        calls.add(text.toString());
        return members.get(name + "()");
    }

    public Object getMember(String name) {
        Object value = members.get(name);
        return value != null ? value : "undefined";
    }

    public void setMember(String name, Object value) {
        System.out.println("setMember " + name + "=" + value);
        members.put(name, value);
    }
}
