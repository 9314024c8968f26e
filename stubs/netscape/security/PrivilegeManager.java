// Stand-in for the Netscape browser's netscape.security.PrivilegeManager: the host example runs
// applets with no sandbox, so every privilege asked for is already held.
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String privilege) {
    }
}
