/*
 * Keeps one registry per applet key, each mapping engine names to EngineEntry records that hold a
 * connection and an array of ObjectPanels. Keys pass through normalizeKey (null to FlatWebtop, the
 * root key to TopLevel) and lose a leading "TransCompleted" before the table is used.
 * Script-facing methods find panels by engine and index, or by name across all engines, and mostly
 * answer with strings such as "TRUE", "FALSE", "OK" or "Error". connect builds a path from stored
 * engine states through buildPath, then opens, starts and waits on a connection before sending the
 * first screen. EnumerationHandle strings let callers walk collected objects one name at a time.
 */
package com.lorranix.tta.client.webtop;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EngineRegistry {
	/**
	 * Selectors for queryObject, each choosing which panel test it answers.
	 */
	public static final int QUERY_AVAILABLE = 0;
	public static final int QUERY_RUNNING = 1;
	public static final int QUERY_GROUP = 2;
	public static final int QUERY_APPLICATION = 3;
	public static final int QUERY_TYPE = 4;
	
	/**
	 * Kinds accepted by the count, register and query methods; any other kind matches nothing.
	 */
	public static final String GROUP_TYPE = "GROUPTYPE";
	public static final String ALL_TYPE = "ALLTYPE";
	public static final String APPLICATION_TYPE = "APPLICATIONTYPE";
	public static final String DOCUMENT_TYPE = "DOCUMENTTYPE";
	
	public static final String FLAT_WEBTOP = "FlatWebtop";
	public static final String TOP_LEVEL = "TopLevel";

	/**
	 * Millisecond timestamps written by touch and checkChanged and compared to detect events since
	 * the last poll; both start at 0.
	 */
	protected long lastEventTime;
	protected long lastPollTime;

	protected WebtopHost host;


	/**
	 * Keyed by normalized engine name with any "TransCompleted" prefix removed; values are
	 * EngineEntry, whose toString is the entry name.
	 */
	protected Hashtable entries = new Hashtable();

	private static Hashtable registries = new Hashtable();
	/**
	 * The root key is stored under TopLevel; "UNSET" matches EngineEntry's default state, which
	 * buildPath and getEntryState treat as no state.
	 */
	private static String rootKey = "";
	private static String errorValue = "Error";
	private static String exitMarker = "Exit";
	private static String falseValue = "FALSE";
	private static String okValue = "OK";
	private static String trueValue = "TRUE";
	private static String unsetValue = "UNSET";

	/**
	 * Lazily creates one registry per applet key; synchronized on the class, so callers with the
	 * same key get the same instance.
	 */
	public static synchronized EngineRegistry getRegistry(String applet) {
		EngineRegistry registry = (EngineRegistry)registries.get(applet);
		if (registry == null) {
			registry = new EngineRegistry();
			registries.put(applet, registry);
		}
		return registry;
	}

	/**
	 * Drops a leading "TransCompleted" (14 characters), so "TransCompletedFoo" and "Foo" share one
	 * table slot.
	 */
	private String stripTransCompleted(String engine) {
		if (engine.startsWith("TransCompleted")) {
			return engine.substring(14);
		}
		return engine;
	}

	private Object getRawEntry(String engine) {
		return entries.get(stripTransCompleted(engine));
	}

	public void notifyEvent(String message) {
	}

	public void setHost(WebtopHost host) {
		this.host = host;
	}

	public WebtopHost getHost() {
		return host;
	}

	private void disconnectHost() {
		if (host != null) {
			host.disconnect();
		}
	}

	/**
	 * Hashtable rejects null keys, so null is stored as FlatWebtop and the root key as TopLevel.
	 */
	private String normalizeKey(String engine) {
		if (engine == null) {
			return FLAT_WEBTOP;
		} else if (engine.equals(rootKey)) {
			return TOP_LEVEL;
		} else {
			return engine;
		}			
	}

	/**
	 * Removes and releases any entry already under the key first, so the old connection is closed
	 * before the new entry replaces it.
	 */
	private void putEntry(String engine, EngineEntry entry) {
		removeEntry(engine);
		entries.put(stripTransCompleted(normalizeKey(engine)), entry);
	}

	private EngineEntry getEntry(String engine) {
		return (EngineEntry)getRawEntry(normalizeKey(engine));
	}

	/**
	 * The entry is released, closing its connection, before its key is removed.
	 */
	private void removeEntry(String engine) {
		EngineEntry e = getEntry(engine);
		if (e != null) {
			e.release();
		}
		entries.remove(stripTransCompleted(normalizeKey(engine)));
	}

	public synchronized WebtopConnection2 getConnection(String engine) {
		EngineEntry entry = getEntry(engine);
		if (entry != null) {
			return entry.getConnection();
		} else {
			return null;
		}
	}

	/**
	 * An existing entry keeps its state and only swaps the connection, closing the old one when a
	 * different object is passed; a missing entry is created with the given state, which buildPath
	 * reads later.
	 */
	public synchronized void setConnection(String engine, String state, WebtopConnection2 connection) {
		EngineEntry entry = getEntry(engine);
		if (entry != null) {
			if (entry.getConnection() != connection) {
				entry.closeConnection();
			}
			entry.setConnection(connection);
		} else {
			entry = new EngineEntry(normalizeKey(engine), state);
			entry.setConnection(connection);
			putEntry(engine, entry);
		}
	}

	/**
	 * New entries get the stripped name and the default "UNSET" state, which buildPath treats as a
	 * reason to keep walking up.
	 */
	public synchronized void setObjects
		(String engine, ObjectPanel[] objects)  {
		EngineEntry entry = getEntry(engine);
		if (entry != null) {
			entry.setObjects(objects);
		} else {
			String key = normalizeKey(engine);
			entry = new EngineEntry(stripTransCompleted(key));
			entry.setObjects(objects);
			putEntry(key, entry);
		}
	}

	/**
	 * Exact, case-sensitive match on object name; returns the first match, or null for a null list
	 * or id.
	 */
	private ObjectPanel findObjectIn(ObjectPanel[] list, String id) {
		if (list == null || id == null) {
			return null;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].getObjectName().equals(id)) {
				return list[i];
			}
		}
		return null;
	}

	public ObjectPanel findObject(String engine, String id) {
		return findObjectIn(getObjects(engine), id);
	}

	/**
	 * Engines are searched in Hashtable enumeration order, which is not defined, so a name listed
	 * by two engines may resolve to either.
	 */
	public synchronized ObjectPanel findObjectAnywhere(String id) {
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			ObjectPanel object =
				findObjectIn(getObjects(e.nextElement().toString()), id);
			if (object != null) {
				return object;
			}
		}
		return null;
	}

	public synchronized ObjectPanel[] getObjects(String engine) {
		EngineEntry entry = getEntry(engine);
		if (entry != null) {
			return entry.getObjects();
		}
		return null;
	}

	/**
	 * The index must lie in 0 to length-1; anything else, or an unknown engine, gives null.
	 * Example: with three panels, index 3 returns null.
	 */
	public synchronized ObjectPanel getObjectAt(String engine, int index) {
		ObjectPanel[] list = getObjects(normalizeKey(engine));
		if (list == null) {
			return null;
		}
		if (index > -1 && index < list.length) {
				return list[index];
		}
		return null;
	}

		/**
		 * Does nothing if the engine already has a connection. Otherwise context must be an Applet
		 * for the cast; the built path is both the entry's state and a constructor argument. The
		 * connection is registered before it is started so getConnection finds it, and the first
		 * screen is sent only after waitUntilReady returns.
		 */
		public synchronized void connect(String engine, WebtopHost context,
										 int screenDepth, String firstScreen) {
		String clean = buildPath(normalizeKey(engine));
		if (getConnection(engine) == null) {
			WebtopConnection2 connection =
				new WebtopConnection2
				((Applet)context, screenDepth, 0, clean);
			setConnection(engine, clean, connection);
			getConnection(engine).setScriptEngine(context);
			getConnection(engine).start();
			getConnection(engine).waitUntilReady();
			context.sendMessage(engine, firstScreen);
		}
	}

	/**
	 * Releases every engine and its connection, then all enumeration handles, then disconnects the
	 * host.
	 */
	public void shutdown() {
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			removeEngine(e.nextElement().toString());
		}
		EnumerationHandle.releaseAll();
		disconnectHost();
	}

	public synchronized void removeEngine(String engine)  {
		removeEntry(engine);
	}

	/**
	 * Sums countInArray over every engine; engines with no panels add 0.
	 */
	public synchronized int countAllObjects(String kind) throws Exception {
		int count = 0;
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			count += countInArray(getObjects(e.nextElement().toString()), kind);
		}
		return count;
	}

	/**
	 * ALLTYPE returns the full length on the first pass; other kinds count matching panels, and
	 * null input or an unknown kind counts 0. Example: GROUPTYPE over [group, document, group]
	 * gives 2.
	 */
	private int countInArray(ObjectPanel[] array, String kind) {
		int count = 0;

		if (array == null || kind == null) {
			return count;
		}
		for (int i = 0; i < array.length; i++) {
			if (kind.equals(ALL_TYPE)) {
				return array.length;
			} else if (kind.equals(GROUP_TYPE) && 
                array[i].isGroup()) {
				count++;
			} else if (kind.equals(APPLICATION_TYPE) && 
				        array[i].isApplication()) {
				count++;
			} else if (kind.equals(DOCUMENT_TYPE) && 
				        array[i].isDocument()) {
				count++;
			}
		}
		return count;
	}
	public synchronized int countObjects(String engine, String kind)
		throws Exception {

		return countInArray(getObjects(engine), kind);
	}

	/**
	 * This and the lookups below answer "Error" when no panel matches the index or name.
	 */
	public synchronized String  getTooltipAt(String engine, int index) throws Exception {
		ObjectPanel object = getObjectAt(engine, index);
		if (object != null) {
			return object.getTooltip();
		} else {
			return errorValue;
		}
	}

	public synchronized String  getTooltipByName(String id) throws Exception {
		ObjectPanel object = findObjectAnywhere(id);
		if (object != null) {
			return object.getTooltip();
		} else {
			return errorValue;
		}
	}

	public synchronized String getCommonNameByName(String id) throws Exception {
		ObjectPanel object = findObjectAnywhere(id);
		if (object != null) {
			return object.getCommonName();
		} else {
			return errorValue;
		}
	}

	public synchronized String getLabelByName(String id) throws Exception {
		ObjectPanel object = findObjectAnywhere(id);
		if (object != null) {
			return object.getLabel();
		} else {
			return errorValue;
		}
	}

	public synchronized String getDescriptionByName(String id) throws Exception {
		ObjectPanel object = findObjectAnywhere(id);
		if (object != null) {
			return object.getDescription();
		} else {
			return errorValue;
		}
	}

	public synchronized String getCommonNameAt(String engine, int index) throws Exception {
		ObjectPanel object = getObjectAt(engine, index);
		if (object != null) {
			return object.getCommonName();
		} else {
			return errorValue;
		}
	}

	public synchronized String getObjectNameAt(String engine, int index) throws Exception {
		ObjectPanel object = getObjectAt(engine, index);
		if (object != null) {
			return object.getObjectName();
		} else {
			return errorValue;
		}
	}

	/**
	 * Success returns "OK"; a missing panel or any exception from launching returns "Error".
	 */
	public synchronized String launchAt(String engine, int index, boolean fullscreen, boolean bookmark) throws Exception {
		try {
			ObjectPanel object = getObjectAt(engine, index);
			if (object != null) {
				object.doLaunch(fullscreen, bookmark);
				return okValue;
			} else {
				return errorValue;
			}
		} catch (Exception e) {
			return errorValue;
		}
	}

	public synchronized String launchByName(String id, boolean fullscreen, boolean bookmark) {
		return launchByName(id, fullscreen, bookmark, null);
	}

	/**
	 * Searches every engine for the name; the three-argument form passes null as extra.
	 */
	public synchronized String launchByName(String id, boolean fullscreen, boolean bookmark, String extra) {
		try {
			ObjectPanel entry = findObjectAnywhere(id);
			if (entry != null) {
				entry.launch(fullscreen, bookmark, false, extra);
				return okValue;
			} else {
				return errorValue;
			}
		} catch (Exception e) {
			return errorValue;
		}
	}

	/**
	 * Removes a leading ".../_ens/" (9 characters) before the name is quoted into a path.
	 */
	private String stripEnsPrefix(String object) {
		if (object.startsWith(".../_ens/")) {
			object = object.substring(9);
		}
		return object;
	}

	/**
	 * Keys by object name, so a name seen twice keeps only the last panel put; dest is returned
	 * unchanged when any argument is null.
	 */
	private Hashtable collectObjects(Hashtable dest, ObjectPanel[] list, String kind) {
		if (dest == null || list == null || kind == null) {
			return dest;
		}
		for (int i = 0; i < list.length; i++) {
			if (kind.equals(ALL_TYPE)) {
				dest.put(list[i].getObjectName(), list[i]);
			} else if (kind.equals(GROUP_TYPE) && 
                       list[i].isGroup()) {
				dest.put(list[i].getObjectName(), list[i]);
			} else if (kind.equals(APPLICATION_TYPE) && 
				        list[i].isApplication()) {
				dest.put(list[i].getObjectName(), list[i]);
			} else if (kind.equals(DOCUMENT_TYPE) && 
				        list[i].isDocument()) {
				dest.put(list[i].getObjectName(), list[i]);
			}
		}
		return dest;
	}

	public synchronized String registerObjects(String engine, String kind)
		throws Exception {

		ObjectPanel[] list = getObjects(engine);
		// The returned handle is what nextObjectName, currentObjectName and hasMoreObjects take;
		// releaseHandle frees it.
		return EnumerationHandle.register(collectObjects(new Hashtable(), list, kind));
	}

	public synchronized String registerAllObjects(String kind) throws Exception {
		Hashtable dest = new Hashtable();
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			collectObjects(dest, getObjects(e.nextElement().toString()), kind);
		}
		return EnumerationHandle.register(dest);
	}

	/**
	 * Advances the handle and returns the new item's name; "Error" for an unknown handle, no more
	 * items, or a null item.
	 */
	public String nextObjectName(String handle) throws Exception {
		EnumerationHandle e = EnumerationHandle.lookup(handle);
		if (e != null) {
			if (e.hasMoreItems()) {
				ObjectPanel object = e.nextItem();
				if (object != null) {
					return object.getObjectName();
				}
			}
		}
		return errorValue;
	}

	/**
	 * When getCurrent gives null but items remain, advances once through nextObjectName and
	 * returns that name instead.
	 */
	public String currentObjectName(String handle) throws Exception {
		EnumerationHandle e = EnumerationHandle.lookup(handle);
		if (e != null) {
			ObjectPanel object = e.getCurrent();
			if (object != null) {
				return object.getObjectName();
			} else {
				if (e.hasMoreItems()) {
					return nextObjectName(handle);
				}
			}
		}
		return errorValue;
	}

	/**
	 * "Error" means the handle is unknown, distinct from "FALSE" for an exhausted one.
	 */
	public String hasMoreObjects(String handle) throws Exception {
		EnumerationHandle e = EnumerationHandle.lookup(handle);
		if (e != null) {
			if (e.hasMoreItems()) {
				return trueValue;
			} else {
				return falseValue;
			}
		}
		return errorValue;
	}

	public void releaseHandle(String handle) {
		EnumerationHandle.release(handle);
	}

	/**
	 * A null name checks only FlatWebtop. The root key returns TRUE if TopLevel exists, else falls
	 * through. Otherwise the test is a case-insensitive suffix match on entry names, so "Tools"
	 * matches an entry "MyTools".
	 */
	public synchronized String hasEntry(String name) throws Exception {
		if (name == null) {
			if (getRawEntry(FLAT_WEBTOP) != null) {
				return trueValue;
			}
			return falseValue;
		} else if (name.equals(rootKey)) {
			if (getRawEntry(TOP_LEVEL) != null) {
				return trueValue;
			}
		}
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			String entry = e.nextElement().toString().toLowerCase();
			if (entry.endsWith(name.toLowerCase())) {
				return trueValue;
			}
		}
		return falseValue;
	}

	public synchronized String queryRunning(String object) throws Exception {
		return queryObject(object, QUERY_RUNNING);
	}

	public synchronized String queryAvailable(String object) throws Exception {
		return queryObject(object, QUERY_AVAILABLE);
	}

	public synchronized String queryGroup(String object) throws Exception {
		return queryObject(object, QUERY_GROUP);
	}

	public synchronized String queryApplication(String object) throws Exception {
		return queryObject(object, QUERY_APPLICATION);
	}

	public synchronized String queryType(String object) throws Exception {
		return queryObject(object, QUERY_TYPE);
	}

	/**
	 * Unknown names and failed tests give "FALSE", except QUERY_TYPE, which gives "Error".
	 * QUERY_AVAILABLE answers with isDocument. For QUERY_TYPE the checks run document, group,
	 * application, so a panel that is both document and group reports DOCUMENTTYPE.
	 */
	private String queryObject(String object, int op) {
		ObjectPanel entry = findObjectAnywhere(object);
		if (entry != null) {
			switch (op) {
			 case QUERY_AVAILABLE:
				if (entry.isDocument()) {
					return trueValue;
				}
				break;
			 case QUERY_RUNNING:
				if (entry.isRunning()) {
					return trueValue;
				}
				break;
			 case QUERY_GROUP:
				if (entry.isGroup()) {
					return trueValue;
				}
				break;
			 case QUERY_APPLICATION:
				if (entry.isApplication()) {
					return trueValue;
				}
				break;
			 case QUERY_TYPE:
				if (entry.isDocument()) {
					return DOCUMENT_TYPE;
				}
				if (entry.isGroup()) {
					return GROUP_TYPE;
				}
				if (entry.isApplication()) {
					return APPLICATION_TYPE;
				}
			}
		}
		if (op == QUERY_TYPE) {
			return errorValue;
		} else {
			return falseValue;
		}
	}

	// Walks up through the engines that contain the name until one with a known state is found.
	private String buildPath(String name) {
		Vector pathElements;
		String engine, engineState;
		Enumeration e;
		StringBuffer sb = new StringBuffer();

		// null stays null, the root key stays as is, TopLevel maps to the root key and FlatWebtop
		// maps to null; only other names build a path.
		if (name == null) {
			return name;
		}
		if (name.equals(rootKey)) {
			return name;
		}
		if (name.equals(TOP_LEVEL)) {
			return rootKey;
		}
		if (name.equals(FLAT_WEBTOP)) {
			return null;
		}
		// Starts with the quoted name and prepends quoted container names until an engine with a
		// stored state is found; that state becomes the prefix. Example: "Doc" listed by engine
		// "Grp" with state "/Top" gives /top/"doc"; were Grp UNSET, /"grp" would be prepended and
		// the walk would continue from Grp.
		pathElements = new Vector();
		engine = name;
		pathElements.addElement(new String("/\"" + stripEnsPrefix(engine) + "\""));
		do {
			engineState = getEntryState(engine);
			if (engineState.equals(unsetValue)) {
				engine = findEngineFor(engine);
				engineState = getEntryState(engine);
				if (!engineState.equals(unsetValue)) {
					pathElements.insertElementAt(engineState, 0);
					engine = exitMarker;
				}
				if (!engine.equals(exitMarker) &&
				    !engine.equals(rootKey) &&
				    !engine.equals(FLAT_WEBTOP) &&
				    !engine.equals(TOP_LEVEL) ) {
					pathElements.insertElementAt(new String("/\"" + stripEnsPrefix(engine) + "\""), 0);
				}
			} else {
				pathElements.insertElementAt(engineState, 0);
				engine = exitMarker;
			}
		} while (!engine.equals(exitMarker));

		e = pathElements.elements();
		while (e.hasMoreElements()) {
			sb.append((String)(e.nextElement()));
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * Case-insensitive match against every engine's panel names; returns the entry name, or "Exit"
	 * when no engine lists the object, which buildPath takes as the stop signal.
	 */
	public String findEngineFor(String object) {
        ObjectPanel[] list;
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			String engine = e.nextElement().toString();
			list = getObjects(engine);
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i].getObjectName().toLowerCase().equals(object.toLowerCase())) {
					return engine;
				}
			}
		}
		return exitMarker;
	}

	/**
	 * Case-insensitive compare against entry names; gives "UNSET" both when no entry matches and
	 * when the matching entry never got a state.
	 */
	private String getEntryState(String name) {
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			String engine = e.nextElement().toString();
			if (engine.toLowerCase().equals(name.toLowerCase())) {
				EngineEntry entry =
					getEntry(engine);
				if (entry != null) {
					return entry.getState();
				}
			}
		}
		return unsetValue;
	}

	/**
	 * Returns TRUE when touch ran after the previous poll, then moves lastPollTime forward, so the
	 * next poll returns FALSE until another touch; with both times at 0, the first poll returns
	 * FALSE.
	 */
	public String checkChanged() {
		boolean haveChildren = false;
		if (lastPollTime < lastEventTime) {
			haveChildren = true;
		}
		lastPollTime = System.currentTimeMillis();
		if (haveChildren) {
			return trueValue;
		} else {
			return falseValue;
		}
	}

	/**
	 * Marks a change for checkChanged to report, then prompts the host.
	 */
	public void touch() {
		lastEventTime = System.currentTimeMillis();
		// If host is null or not a WebtopScriptApplet, the cast or call throws and the exception is
		// ignored; lastEventTime is already set.
		try {
			((WebtopScriptApplet) host).onPrompt(null, null, true);
		} catch (Exception ex) {
		}
	}
}
