/*
 * Holds one webtop entry as a property table and is the base of the application, document and
 * group types. createFromTable chooses the subclass from the object-class value. Every constructor
 * that takes a table calls load, which subclasses override to read their own fields after the
 * table is copied. Getters such as getCommonName read the table directly, while displayName is
 * derived at load time and may be rebuilt by a subclass. copyOf and copyFrom both rerun load on
 * another object's table, so derived fields are recomputed, not copied.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.asad.AsadObject;

import java.util.Enumeration;
import java.util.Hashtable;

public class WebtopObject2 {
    // attribute keys
    private static final String CN_KEY = "cn";
    private static final String ICON_KEY = "scottaicon";
    public  static final String OBJECT_NAME_KEY = "scottawebtopobjectname";
    private static final String OBJECT_CLASS_KEY = "scottawebtopobjectclass";
    private static final String OBJECT_SOURCES_KEY = "scottawebtopobjectsources";
    private static final String PLACEMENT_KEY = "scottaapplicationplacement";

    // object class values
    private static final String ORGANIZATION_KEY = "organization";
    private static final String GROUP_OF_NAMES_KEY = "scottagroupofnames";

    private static final String APPLICATION_KEY = "scottaapplication";
    private static final String CHARACTER_APPLICATION_KEY = "scottacharacterapplication";
    private static final String HTML_DOCUMENT_KEY = "scottahtmldocument";
    private static final String WEB_APPLICATION_KEY = "scottawebapplication";
    private static final String WINDOWS_APPLICATION_KEY = "scottawindowsapplication";
    private static final String X_APPLICATION_KEY = "scottaxapplication";
    private static final String MAINFRAME_APPLICATION_KEY = "scotta3270application";
    private static final String HOST_APPLICATION_KEY = "scotta5250application";

    private static final String SYNTHETIC_NAME = "Synthetic Name; no Webtop";

    /**
     * Returns an object with no object class and a placeholder common and object name, so
     * isApplication, isHtmlDocument and isGroupOfNames are all false.
     */
    public static WebtopObject2 createBlank() {
        return new WebtopObject2();
    }

    /**
     * Converts the source to a Hashtable through ResponseParser, then applies the same class
     * selection as createFromTable.
     */
    public static WebtopObject2 createFromSource(AsadObject source) {
        return createFromTable(com.lorranix.tta.client.bootstrap.ResponseParser.toHashtable(source));
    }

    /**
     * The new object's class is chosen again from the object-class value, and load copies the
     * entries into a new table. The values themselves are shared, not cloned.
     */
    public static WebtopObject2 copyOf(WebtopObject2 object) {
        return createFromTable(object.properties);
    }

    public static WebtopObject2 createFromTable(Hashtable props) {
        // Matching ignores case and the first match wins. Example: SCOTTA3270APPLICATION gives an
        // EmulatorApplication. Three class values map to EmulatorApplication and two to
        // GroupOfNames.
        String classname = (String)props.get(OBJECT_CLASS_KEY);

        if (classname != null) {
            if (classname.equalsIgnoreCase(APPLICATION_KEY)) {
                return new Application(props);
            }
            if (classname.equalsIgnoreCase(CHARACTER_APPLICATION_KEY)) {
                return new CharacterApplication(props);
            }
            if (classname.equalsIgnoreCase(WEB_APPLICATION_KEY)) {
                return new WebApplication(props);
            }
            if (classname.equalsIgnoreCase(WINDOWS_APPLICATION_KEY)) {
                return new WindowsApplication(props);
            }
            if (classname.equalsIgnoreCase(X_APPLICATION_KEY)) {
                return new EmulatorApplication(props);
            }
            if (classname.equalsIgnoreCase(MAINFRAME_APPLICATION_KEY)) {
                return new EmulatorApplication(props);
            }
            if (classname.equalsIgnoreCase(HOST_APPLICATION_KEY)) {
                return new EmulatorApplication(props);
            }
            if (classname.equalsIgnoreCase(HTML_DOCUMENT_KEY)) {
                return new HtmlDocument(props);
            }
            if (classname.equalsIgnoreCase(GROUP_OF_NAMES_KEY)) {
                return new GroupOfNames(props);
            }
            if (classname.equalsIgnoreCase(ORGANIZATION_KEY)) {
                return new GroupOfNames(props);
            }

            // An unrecognised class value still yields an Application after printing a message.
            // Only a missing value gives the plain base type.
            System.out.println(
                "BaseWebtopObject.factory, unrecognised class: " + classname + ".  Assuming application. ");
            return new Application(props);
        }

        // No OBJECT_CLASS_KEY
        System.out.println("BaseWebtopObject.factory: unable to find object class");
        return new WebtopObject2(props);
    }

    protected WebtopObject2() {
        properties = new Hashtable();
        // cn must be set before the next line, which builds displayName from it.
        properties.put(CN_KEY, SYNTHETIC_NAME);
        properties.put(OBJECT_NAME_KEY, SYNTHETIC_NAME);
        displayName = new StringBuffer((String)properties.get(CN_KEY));
    }

    protected WebtopObject2(Hashtable props) {
        // The load call dispatches to the subclass override, which runs before the subclass
        // constructor body and its field initializers.
        load(props);
    }

    /**
     * Replace the contents of this object with those from another.
     * The previous contents of this object will be lost.
     */
    public void copyFrom(WebtopObject2 other) {
        // The object keeps its own Java class even when other has a different type. Only the table
        // and the fields this class's load derives are replaced.
        load(other.properties);
    }

    /**
     * Precondition: props must hold a cn value, since constructing a StringBuffer from a null
     * String throws NullPointerException.
     */
    public void load(Hashtable props) {
        Enumeration e = props.keys();

        if (properties == null) {
            properties = new Hashtable();
        } else {
            // On a reload the old entries are removed first, so keys missing from props do not
            // survive.
            properties.clear();
        }

        while(e.hasMoreElements())
        {
            // A Hashtable never holds null values, so every copied value is non-null. The copied
            // entries are shared references.
            Object key = e.nextElement();
            Object value = props.get(key);
            properties.put(key, value);
        }

        // set the display name
        displayName = new StringBuffer((String)properties.get(CN_KEY));
    }

    public boolean isApplication() {
        return (this instanceof Application);
    }

    public boolean isHtmlDocument() {
        return (this instanceof HtmlDocument);
    }

    public boolean isGroupOfNames() {
        return (this instanceof GroupOfNames);
    }

    /**
     * Only applications can have an active session; {@link Application}
     * overrides this.
     */
    public boolean isSessionActive() {
        return false;
    }

    public final String getCommonName() {
        return (String)properties.get(CN_KEY);
    }

    public final String getDisplayName() {
        return displayName.toString();
    }

    public final String getObjectName() {
        return (String)properties.get(OBJECT_NAME_KEY);
    }

    public final String getIcon() {
        return (String)properties.get(ICON_KEY);
    }

    public final String getSources() {
        return (String)properties.get(OBJECT_SOURCES_KEY);
    }

    /**
     * Returns the raw placement string from the table. Application keeps the parsed numeric value
     * in its own placement field.
     */
    public final String getPlacement() {
        return (String)properties.get(PLACEMENT_KEY);
    }

    public final String getObjectClass() {
        return (String)properties.get(OBJECT_CLASS_KEY);
    }

    /**
     * name must not be null, because Hashtable.put throws NullPointerException for null values.
     */
    public final void setObjectName(String name) {
        properties.put(OBJECT_NAME_KEY, name);
    }

    private void init() {
    }

    protected Hashtable properties;
    protected StringBuffer displayName;
    protected Object[] scratch = new Object[1];
}
