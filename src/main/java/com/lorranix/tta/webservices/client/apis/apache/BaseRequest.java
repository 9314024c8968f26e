package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.RequestObject;
import com.lorranix.tta.webservices.ResponseObject;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.doclit.RequestObjSerializerFactory;
import com.lorranix.tta.webservices.doclit.TTAArraySerializerFactory;
import com.lorranix.tta.webservices.doclit.TTAItemSerializerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.message.RPCParam;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseRequest implements Serializable {
	private static final long serialVersionUID = 6536856584071930327L; 
	
	// Parameter names assigned to the request parameters in the order they are added.
	private static final String[] PARAM_ID = {"in0", "in1", "in2", "in3", "in4", "in5", "in6", "in7", "in8", "in9",
											  "in10","in11","in12","in13","in14","in15","in16","in17","in18","in19"};
	
	// Locator that also stores the cookies for gateway based comms.
	private ServiceLocator m_Locator;
	
	protected static final String MSG_NO_NULL_ARGS = "Null parameters are not permitted";
	/**
	 * Set only through setServer. When non-null, it replaces the configured URL for every port.
	 */
	private URL m_Url;
	private String webAuthUserName;
	private String webAuthPassword;
	private String m_RequestXML       = "<Not recorded>";
	private boolean m_RecordRequest   = false;
	
	
	/*
	 * Configurable variables 
	 */
	// Logger for this class, created lazily by getLogger().
	private static volatile Logger sm_Logger;
	
	// Values used to load optional properties file
	private static final String BUNDLE        = "com.lorranix.tta.webservices.client.apis.Resources";
	private static final String KEY_LOGDIR    = "logdir";		// Root directory for log files
	private static final String KEY_LOGGING   = "logginglevel";	// Level of information to output
	
	private static final String KEY_KEYSTORE        = "keystore";
	private static final String KEY_KEYSTORE_PASS   = "keystorepass";
	private static final String KEY_WEBSERVER_URL   = "webserverurl";
	
	
	// Static resources shared by all service classes
	protected static final ResourceBundle sm_Resources;
	protected static final String sm_Namespace = "http://sgd.sun.com/webservices/document/";
	/**
	 * Filled only in the static block and read-only afterwards. Keys are bundle keys exactly as
	 * written.
	 */
	private static final HashMap<String,URL> sm_urls = new HashMap<String,URL>(); // Static URL cache

	
	// Configuration data shared by all Services
	private static String sm_keystore;
	private static String sm_keystore_pass;
	private static String sm_webserver_url;
	
	
	// Serializer/deserializer factories
	private static final QName sm_RequestObjQName               = new QName("http://sgd.sun.com/webservices/param", "Req");
	private static final RequestObjSerializerFactory sm_ReqObjSerFac   = new RequestObjSerializerFactory();
	private static final BeanDeserializerFactory sm_ReqBeanDeserFac    = new BeanDeserializerFactory(RequestObject.class, sm_RequestObjQName);

	private static final QName sm_ResponseObjQName = new QName("http://sgd.sun.com/webservices/param", "Resp");
	private static final BeanSerializerFactory sm_RespBeanSerFac     = new BeanSerializerFactory(ResponseObject.class, sm_ResponseObjQName);
	private static final BeanDeserializerFactory sm_RespBeanDeserFac = new BeanDeserializerFactory(ResponseObject.class, sm_ResponseObjQName);

	// Only used for mapped calls.
	private static final QName sm_ItemQName               = new QName("http://sgd.sun.com/webservices/param", "Item");
	private static final TTAItemSerializerFactory sm_ItemSerFac        = new TTAItemSerializerFactory();
	
	private static final TTAArraySerializerFactory sm_ArraySerFac      = new TTAArraySerializerFactory();
	private static final ArrayDeserializerFactory sm_ArrayDeserFac     = new ArrayDeserializerFactory();
	

	// Load the optional configuration (logging, keystore, webserver and service URLs)
	static {
		ResourceBundle res = null;
		
		// If the bundle is missing, MissingResourceException lands in the outer catch. No URLs are
		// cached, sm_Resources stays null, and every port lookup returns null unless setServer
		// supplies a URL.
		try {
			res = ResourceBundle.getBundle(BUNDLE);
			
			// Get the configured logging location/filename if any
			String  loggingDir;
			try {
				loggingDir = res.getString(KEY_LOGDIR);
			} catch (MissingResourceException mre) {
				// Not specified, use the default location 
				loggingDir = null;
			}
			
			// Setup the logger
			getLogger(loggingDir);
			
			
			// getLogger must run before this loop, because the logginglevel key sets a level on
			// sm_Logger. A level read here also overrides the INFO that getLogger sets.
			Enumeration<String> keys = res.getKeys();
			while (keys.hasMoreElements()) {
				// The four named keys match case-insensitively. Every other key, logdir included,
				// is read as a service URL and stored exactly as written, and getPort looks it up
				// case-sensitively. A value that is not a valid URL is dropped, so that port has
				// no URL.
				String key = (keys.nextElement()).toString();
				
				// Optional KEYSTORE config
				if (key.equalsIgnoreCase(KEY_KEYSTORE)) {
					sm_keystore = res.getString(key);
					
				// Optional KEYSTORE PASSWORD config
				} else if (key.equalsIgnoreCase(KEY_KEYSTORE_PASS)) {
					sm_keystore_pass = res.getString(key);
					
				// Optional WEBSERVERURL
				} else if (key.equalsIgnoreCase(KEY_WEBSERVER_URL)) {
					sm_webserver_url = res.getString(key);
				
				// Logging Level -> default is INFO (see logger setup)
				} else if (key.equalsIgnoreCase(KEY_LOGGING)) {	
					String level = res.getString(key);
			
					try {
						// Level.parse accepts a name such as FINE or a number such as 500.
						// Anything else leaves the level unchanged.
						sm_Logger.setLevel(Level.parse(level));
						
					} catch (NullPointerException level_npe) {
						// Ignore missing levels
					} catch (IllegalArgumentException level_iae) {
						// Ignore invalid levels
					}
				
				} else {
					try {
						String stUrl = res.getString(key);
						
						// Cache this url
						sm_urls.put(key, new URL(stUrl));
						
					} catch (MalformedURLException e) {
						// Ignore bad URL
					}
				}	 
			}
		
		} catch (Exception x) {
			// If error, setup default logger anyway
			getLogger(null);
			if (sm_Logger != null && sm_Logger.isLoggable(Level.WARNING)) {
				sm_Logger.warning("Error: x="+x);
			}	
		}
		
		sm_Resources = res;
	}
	
	
	/**
	 * Creates a request using the given locator and assigns it a unique id.
	 */
	public BaseRequest(ServiceLocator loc) {
		m_Locator = loc;

		// Ids only tell requests apart in log lines. When sm_Id reaches Integer.MAX_VALUE it
		// restarts at 0, so the next object gets id 1 and ids repeat.
		synchronized(sm_IdMon) {
			// Assign Id and update shared id
			m_Id = ++sm_Id;
		
			// Clean up shared id numbers
			if ( sm_Id == Integer.MAX_VALUE ) {
				sm_Id = 0;
			}
		}
	}

	
	/**
	 * Assists in generating the namespace associated with a request.
	 * The name passed in ideally matches exactly the name of the entity
	 * listed in the wsdl definition files.
	 * 
	 * @param name Name of wsdl:port to generate the namespace representation for.
	 * 
	 * @return The fully qualified namespace representation belonging to a port.
	 */
	public static String generateNamespace(String name) {
		return sm_Namespace + name;
	}
	
	
	/**
	 * Returns the value of the webserver URL configured in the properties
	 * file.  It is intended that the resource bundle has a key called
	 * "webserverurl" with a configured value.
	 * 
	 * @return The URL identified by the value of the configured key.
	 */
	public static String getWebserverUrl() {
		return sm_webserver_url;
	}
	
	
	/**
	 * Informs that the request is to be recorded.  This is useful when trying to gain
	 * a handle on the actual XML data sent as part of a request.  Following a call
	 * to a method, the XML representing that request can be recovered with
	 * getRequestXML()
	 * 
	 * @return true if the request is configured to be recorded
	 */
	public boolean getRecordRequest() {
		return m_RecordRequest;
	}
	
	
	/**
	 * Indicates that future requests are to be recorded if set true.
	 * 
	 * @param record true, if future requests are to be recorded.
	 */
	public void setRecordRequest(boolean record) {
		m_RecordRequest = record;
	}
	
	
	
	/**
	 * Allows the type of request to be set 
	 * @param type the value of the request type.
	 */
	public  void setReqType(String type) {
		// Does nothing here, may be overridden by sub classes
	}
	
	
	/**
	 * Fetch the cached SOAP request XML.  See setRecordRequest()
	 * @return String representation of the request most recently passed by a remote service method
	 */
	public String getRequestXML() {
		return m_RequestXML;
	}
	
	
	/**
	 * Used to set a method-specific server location URL instead of the URL configured
	 * for the service in the Resources file.
	 * 
	 * @param url: Address of location other than the configured URL; ignored if null.
	 * @param userName: Username for basic webserver authentication
	 * @param password: Password for basic webserver authentication
	 */
	public void setServer(URL url, String userName, String password) {
		// A null url keeps any earlier override, but the credentials are always replaced, so nulls
		// here clear them. A set override applies to every port this object calls.
		if (url != null) m_Url = url;
		webAuthUserName = userName;
		this.webAuthPassword = password;
	}
	
	
	/*
	 * Setup the Call information making it Mapped or Not as required.
	 */
	private Call makeCall( final CallCache cache, boolean bMapped ) {

		// All Calls for one URL share the CallCache's single Service.
		Call call = new org.apache.axis.client.Call(cache.getService());
		
		// Set the encoding to null so that it doesn't quietly change
		call.setEncodingStyle(null);
		
		// Disable xsi type attributes and multi-ref id declarations
		call.setProperty("sendXsiTypes", Boolean.FALSE);	
		// With a null encoding style and no xsi:type or multi-ref output, the body is sent as
		// literal XML without type attributes or multi-ref ids.
		call.setProperty("sendMultiRefs", Boolean.FALSE);


		// Always map the Object[] to SOAP Arrays 
		call.registerTypeMapping(Object[].class, Constants.SOAP_ARRAY, sm_ArraySerFac, sm_ArrayDeserFac);
		
		// If required, setup the serializer/deserializer for the Request Objects
		if (bMapped) {
			// The false argument tells Axis not to add the mapping if one is already registered
			// for this type. Item gets only a serializer, so Items can be sent but are not
			// deserialized through this mapping.
			call.registerTypeMapping(RequestObject.class, sm_RequestObjQName, sm_ReqObjSerFac, sm_ReqBeanDeserFac, false);
			
			// For Response Objects
			call.registerTypeMapping(ResponseObject.class, sm_ResponseObjQName, sm_RespBeanSerFac, sm_RespBeanDeserFac, false);

			// For 'Item' type objects
			call.registerTypeMapping(Item.class, sm_ItemQName, sm_ItemSerFac, null);
		}
	
		return call;
	}
	
	
	/**
	 * In consideration of thread-safety when running within an app-server, it is possible to
	 * initialise the thread-safe CallCache for this service such that requesting a Call 
	 * from the cache is quicker than having to construct it on the fly.  Does nothing here;
	 * intended to be overridden by derived classes.
	 * 
	 * @param count The number of Call objects to load into the appropriate Cache
	 */
	public void initCache(int count) {
		// Does nothing, expected to be overridden by derived classes
	}
	
	
	/**
	 * Performs the basic work necessary to initialise the cache.  Intended to be called by
	 * derived objects so to setup an appropriate number of Call objects of the correct type. 
	 * Each derived class knows how many of their requests involve mapped and unmapped types.
	 * So, whilst this method cannot know the correct split and number of Call objects, it does 
	 * the basics.  Each count is capped at the cache size.
	 * 
	 * @param portName: The port name to identify the webservice.
	 * @param mapped: The number of mapped Calls for this service.
	 * @param unmapped: The number of unmapped Calls for this service.
	 */
	protected void initCacheWork(String portName, int mapped, int unmapped) {
		URL url = getURL(portName);		
		if (url == null) {
			if (sm_Logger.isLoggable(Level.WARNING)) {
				sm_Logger.warning("Unable to initCache for "+portName);
			}
			return;
		}
		
		String urlKey = url.toString();
		CallCache cache = null;
		setKeystoreProperties();
		
		if (sm_Logger.isLoggable(Level.FINER)) {
			StringBuilder message = new StringBuilder();
			message.append("ID: ");
			message.append(m_Id);
			message.append(", ");
			message.append("Initialising CACHE for ");
			message.append(urlKey);
			message.append(" (initCache).");
			message.append("  Mapped size: ");
			message.append(mapped);
			message.append(".  Unmapped size: ");
			message.append(unmapped);
			sm_Logger.finer(message.toString());
		}
		
		int mapCount;
		int unmapCount;
		
		// Find or create the cache for this URL under the lock
		synchronized (sm_Cache) {
			// The map is shared by all requests and keyed by the URL text, so requests to the same
			// address share one CallCache.
			cache = sm_Cache.get(urlKey);
			if (cache == null) {
				// This webserver URL does not already have an entry in the cache, add it
				if (sm_Logger.isLoggable(Level.FINER)) {
					StringBuilder message = new StringBuilder();
					message.append("ID: ");
					message.append(m_Id);
					message.append(", ");
					message.append("Creating CACHE for ");
					message.append(urlKey);
					message.append(" (initCache).");
					sm_Logger.finer(message.toString());
				}
				cache = new CallCache();
				sm_Cache.put(urlKey, cache);
			}
			
			// Apply caps as necessary
			mapCount = (mapped < CallCache.CACHED_CALL_COUNT ? mapped : CallCache.CACHED_CALL_COUNT);
			// Counts above CACHED_CALL_COUNT are capped, so 250 becomes 100, and zero or negative
			// counts create no Calls. The Calls are built outside this lock.
			unmapCount = (unmapped < CallCache.CACHED_CALL_COUNT ? unmapped : CallCache.CACHED_CALL_COUNT);
		}

		// Place MAPPED Calls into the appropriate cache
		int index=0;
		for (boolean mapping=true; index < mapCount; index++) {
			if (sm_Logger.isLoggable(Level.FINER)) {
				StringBuilder message = new StringBuilder();
				message.append("ID: ");
				message.append(m_Id);
				message.append(", ");
				message.append("Creating CALL for ");
				message.append(urlKey);
				message.append(" (initCache). Mapping: ");
				message.append(mapping);
				sm_Logger.finer(message.toString());
			}
			cache.putCall( makeCall(cache, mapping), mapping);
		}
		
		// Place UNMAPPED Calls into the appropriate cache
		boolean mapping=false;
		for (int i=0; i < unmapCount; i++) {
			if (sm_Logger.isLoggable(Level.FINER)) {
				StringBuilder message = new StringBuilder();
				message.append("ID: ");
				message.append(m_Id);
				message.append(", ");
				message.append("Creating CALL for ");
				message.append(urlKey);
				message.append(" (initCache). Mapping: ");
				message.append(mapping);
				sm_Logger.finer(message.toString());
			}
			cache.putCall ( makeCall(cache, mapping), mapping);
		}
	}
	
	
	/**
	 * Utility method to setup an RPC parameter for inclusion in a request.
	 * 
	 * @param params The collection to store the request parameter.
	 * @param value The value to be set.
	 */
	protected void setRequestParameter( final Collection<RPCParam> params, Object value) {
		// Names follow insertion order, so the first non-null value becomes "in0" and the second
		// "in1". Null values are skipped and take no name, so later values move down a place.
		// PARAM_ID holds 20 names, and a 21st parameter throws ArrayIndexOutOfBoundsException.
		if (value != null) {
			// Add the parameter into the list
			params.add(new RPCParam(PARAM_ID[params.size()], value));
		}
	}
	
	
	/**
	 * Makes a batch call to the specified service.  It returns an array containing
	 * the response data. 
	 * 
	 * @param portName The web service target 
	 * @param methodName The operation to perform
	 * @param params  The set of request parameters for the request
	 * @param mapped Determines if the underlying call should make use of the request and response serialisers.
	 * 
	 * @return Array of ResponseObject, could be null if there was an error.
	 */
	protected ResponseObject[] callBatchService(String portName, String methodName, Collection<RPCParam> params, boolean mapped) throws TTAException {
	
		ResponseObject[] res = null;
		
		// Make the request
		try {
			Object reply = callServiceWork(portName, methodName, params, mapped);
					
			// Method may return more than one Response Object
			if ( ((reply.getClass()).isArray()) && ((reply.getClass()).getComponentType().newInstance()) instanceof ResponseObject) { 
				// The result is taken only when the array's component type can be instantiated as
				// a ResponseObject. Any other result, null or a String included, gives null.
				res = (ResponseObject[])reply;
			}
			
		} catch (TTAException te) {
			throw te;

		} catch (Exception e) {
			if (e instanceof AxisFault) {
				throwFault((AxisFault) e);
			}
		}
		
		return res;
	}
	
	
	/**
	 * Makes a call to the specified service.  It returns a string representing the
	 * response data.  If called via this method the generated data is NOT MAPPED.
	 * 
	 * @param portName The web service target 
	 * @param methodName The operation to perform
	 * @param params  The set of request parameters for the request
	 */
	protected String callService(String portName, String methodName, Collection<RPCParam> params) throws TTAException {
		// RequestObject type not used, do not map
		return callService(portName, methodName, params, false);
	}
	
	
	
	/**
	 * Makes a call to the specified service.  It returns a string representing the
	 * response data, or an empty string if the response is not a String.
	 * 
	 * @param portName The web service target 
	 * @param methodName The operation to perform
	 * @param params  The set of request parameters for the request
	 * @param mapped Determines if the underlying call should make use of the request and response serialisers.
	 */
	protected String callService(String portName, String methodName, Collection<RPCParam> params, boolean mapped) throws TTAException{
		long startTime = System.currentTimeMillis();
		
		// Starts as "" so that a null or non-String result returns an empty string rather than
		// null.
		String response = "";
		
		// Make the request 
		Object reply = callServiceWork(portName, methodName, params, mapped);
		
		if (reply instanceof String) {
			response = reply.toString();
		}
		
		long endTime = System.currentTimeMillis();
		
		if (sm_Logger.isLoggable(Level.FINEST)) {
			StringBuilder message = new StringBuilder();
			message.append("ID: ");
			message.append(m_Id);
			message.append(", ");
			message.append("callService for ");
			message.append(portName);
			message.append("::");
			message.append(methodName);
			message.append(" took ");
			message.append((endTime-startTime));
			message.append("ms.");
			sm_Logger.finest(message.toString());
		}
		return response;
	}


	/**
	 * This is the work performed in order to make a webservices call to SGD.
	 * It gathers together the necessary information and submits the request.  Upon 
	 * completion, a generic Object is returned (which is cast by the relevant calling 
	 * method) representing the response data.  In many cases this is a simple 
	 * type (String) but could also refer to a {@link com.lorranix.tta.webservices.ResponseObject ResponseObject}
	 * @param portName The namespace of the web service target
	 * @param methodName The operation to perform
	 * @param params The set of parameters to pass to the webservice.  Could be empty.
	 * @param mapped Determines if the underlying call should make use of the request and response serialisers.

	 * @return Generic Object which should be cast as its intended type. Could be null if there was an error.
	 */
	protected Object callServiceWork(String portName, String methodName, Collection<RPCParam> params, boolean mapped) throws TTAException {
		long startTime = System.currentTimeMillis();
		URL url = null;
		Object result = null;
		
		// Assemble the relevant parts, a Call (per service) and its associated Service
		try {
			url = getURL(portName);
			// When no URL is configured for the port, url is null and this throws
			// NullPointerException. The catch below logs it as a warning and the method returns
			// null, so callService yields "" and callBatchService yields null.
			String urlKey = url.toString();
			setKeystoreProperties();
			
			CallCache cache = null;

			// Ensure the cache is updated in an appropriate synchronisation block
			synchronized (sm_Cache) {
				cache = sm_Cache.get(urlKey);
				if (cache == null) {
					// This webserver URL does not already have an entry in the cache, add it
					if (sm_Logger.isLoggable(Level.FINER)) {
						StringBuilder message = new StringBuilder();
						message.append("ID: ");
						message.append(m_Id);
						message.append(", ");
						message.append("Creating CACHE for ");
						message.append(urlKey);
						message.append(" (method ");
						message.append(methodName);
						message.append(").");
						sm_Logger.finer(message.toString());
					}
					cache = new CallCache();
					sm_Cache.put(urlKey, cache);
				} else if (sm_Logger.isLoggable(Level.FINEST)) {
					StringBuilder message = new StringBuilder();
					message.append("ID: ");
					message.append(m_Id);
					message.append(", ");
					message.append("Using CACHE for ");
					message.append(urlKey);
					sm_Logger.finest(message.toString());
				}
			}
			
			Call call = null;
			// A Call taken from the cache is removed from it, so no other thread uses it while
			// this request runs. It is put back only after a successful invoke. A Call whose
			// request throws is dropped, and a fresh one is built on a later request.
			call = cache.getCall(mapped);
			if (call == null) {
				if (sm_Logger.isLoggable(Level.FINER)) {
					StringBuilder message = new StringBuilder();
					message.append("ID: ");
					message.append(m_Id);
					message.append(", ");
					message.append("Creating CALL for ");
					message.append(urlKey);
					message.append(" (method ");
					message.append(methodName);
					message.append("). Mapping: ");
					message.append(mapped);
					sm_Logger.finer(message.toString());
				}
				call = makeCall(cache, mapped);
			} else if (sm_Logger.isLoggable(Level.FINEST)) {
				StringBuilder message = new StringBuilder();
				message.append("ID: ");
				message.append(m_Id);
				message.append(", ");
				message.append("Using CALL for ");
				message.append(urlKey);
				sm_Logger.finest(message.toString());
			}
			
			
			// Setup the url that will be contacted based on the service being called.
			// If a server URL has been specified via setServer() use it,
			// else use the URL configured for the service.
			call.setTargetEndpointAddress(url);
			
			// Prepare the parameters for the request
			RPCParam[] requestparams = new RPCParam[params.size()];
			// Parameters are sent by position in the collection's iteration order. For a list,
			// this matches the in0, in1... names given by setRequestParameter.
			params.toArray(requestparams);
			
			// Add credentials if using special url
			setCredentials(call);
			
			// The SOAPAction header (port namespace + method)
			try {
				call.setSOAPActionURI(getSOAPAction(portName, methodName));
			} catch (IllegalArgumentException iae) {
				// Ignore, the request is sent without a SOAPAction
			}
			
			
			// Setup the operation to perform, this needs refreshing each time around.
			call.setOperationName(new QName(portName, methodName));
			
			long invokeStart = System.currentTimeMillis();
			
			// Force the reuse the established connection if required.
			if ( m_Locator.isGatewayEnabled() ) {
				// These cookies were stored by storeResponseCookies on an earlier request through
				// the same locator.
				String[] cookies = m_Locator.getRequestCookies();
				if (cookies != null && cookies.length > 0) {
					// Add the cookies
					call.setProperty(javax.xml.rpc.Call.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
					// Only the first stored cookie is sent, as the whole value of the Cookie
					// property.
					call.setProperty("Cookie", cookies[0]);
				}
			}
			
			
			// Attempt to generate and process the request
			result = call.invoke( requestparams );
			
			// Record the time taken to make the request/generate the response		 
			long invokeEnd = System.currentTimeMillis();
			
			// Log the request
			if (sm_Logger.isLoggable(Level.FINEST)) {
				StringBuilder message = new StringBuilder();
				message.append("ID: ");
				message.append(m_Id);
				message.append(", ");
				message.append("Request on ");
				message.append(portName);
				message.append("::");
				message.append(methodName);
				message.append(" to ");
				message.append(url.toString());
				message.append(" took ");
				message.append((invokeEnd-invokeStart));
				message.append("ms.");
				sm_Logger.finest(message.toString());
				
			} else if (sm_Logger.isLoggable(Level.FINER)) {
				StringBuilder message = new StringBuilder();
				message.append("ID: ");
				message.append(m_Id);
				message.append(", ");
				message.append("Request for ");
				message.append(portName);
				message.append("::");
				message.append(methodName);
				message.append(" took ");
				message.append((invokeEnd-invokeStart));
				message.append("ms.");
				sm_Logger.finer(message.toString());
			}
			 
			 
			 // Store the request for later retrieval
			 recordRequest(call);
			 
			 // Extract and store response cookies in order to reuse the connections
			 storeResponseCookies(call);
			 
			 // Save Call for later use - set the connection to not-in-use for reuse
			cache.putCall(call, mapped);

		 } catch (Exception e) {
			 // An exception other than an AxisFault is only logged, and result stays null.
			 if (e instanceof AxisFault) {
				 AxisFault af = (AxisFault) e; 
				 
				 if (sm_Logger.isLoggable(Level.WARNING)) {
					 StringBuilder codeMessage = new StringBuilder();
					 codeMessage.append("ID: ");
					 codeMessage.append(m_Id);
					 codeMessage.append(", ");
					 codeMessage.append("Fault code   : ");
					 codeMessage.append(af.getFaultCode().getLocalPart());
					 sm_Logger.warning(codeMessage.toString());
					 
					 StringBuilder stringMessage = new StringBuilder();
					 stringMessage.append("ID: ");
					 stringMessage.append(m_Id);
					 stringMessage.append(", ");
					 stringMessage.append("Fault string : ");
					 stringMessage.append(af.getFaultString());
					 sm_Logger.warning(stringMessage.toString());
				 }
				 
				 // throwFault throws a TTAException, so an Axis fault leaves this method as an
				 // exception rather than a null result. The finally block still logs the timing.
				 throwFault(af);
				 
			 } else if (sm_Logger.isLoggable(Level.WARNING)) {
			 
			    // Non-fault exception, possible network error
			    StringBuilder message = new StringBuilder();
			    message.append("ID: ");
			    message.append(m_Id);
			    message.append(", ");
			    message.append("Error: ");
			    message.append(e);
			    sm_Logger.warning(message.toString());
			 }
		 
		 } finally {
			 // The time covers the whole method, failed requests included.
			 long endTime = System.currentTimeMillis();
			 if (sm_Logger.isLoggable(Level.FINEST)) {
				 StringBuilder message = new StringBuilder();
				 message.append("ID: ");
				 message.append(m_Id);
				 message.append(", ");
				 message.append("callServiceWork on ");
				 message.append(portName);
				 message.append("::");
				 message.append(methodName);
				 message.append(" to ");
				 message.append((url != null ? url.toString() : "?"));
				 message.append(" took ");
				 message.append((endTime-startTime));
				 message.append("ms.");
				 sm_Logger.finest(message.toString());
				 
			} else if (sm_Logger.isLoggable(Level.FINER)) {
				 StringBuilder message = new StringBuilder();
				 message.append("ID: ");
				 message.append(m_Id);
				 message.append(", ");
				 message.append("callServiceWork for ");
				 message.append(portName);
				 message.append("::");
				 message.append(methodName);
				 message.append(" took ");
				 message.append((endTime-startTime));
				 message.append("ms.");
				 sm_Logger.finer(message.toString());
			 }
		}
		
		return result;
	}
	
	
	/*
	 * Construct and throw a TTAException from the fault and its details.
	 * If the fault has no details, the exception carries no detail information.
	 */
	private void throwFault(AxisFault af) throws TTAException {
		// Returns without throwing when af is null.
		if (af == null) return;
		Element details[] = af.getFaultDetails();
		// With no detail elements, the exception carries null detail data. Otherwise only the
		// first detail element is read, and only its child nodes that have a node value, such as
		// text nodes, are kept.
		if (details.length == 0) {
			// No detail information
			throw new TTAException(af.getFaultCode().getLocalPart(), af.getFaultString(), null);
		}
		
		Vector<String> faultInfo = new Vector<String>();
		
		NodeList nl = details[0].getChildNodes();
		for (int i=0 ; i<nl.getLength() ; i++) {
			
			// Store the actual text corresponding to the detailed data
			Node n = nl.item(i);
			String detailVal = n.getNodeValue();
			if ( detailVal != null ) {
				faultInfo.addElement(detailVal);
			}
		}
		
		throw new TTAException(af.getFaultCode().getLocalPart(), af.getFaultString(), faultInfo);
	}
	
	
	/*
	 * Helper method to set up the specified Call object so that it 
	 * allows for the relevant credentials to pass through.
	 */
	private void setCredentials(Call call) {
		// Add credentials if using special url
		if ( (webAuthUserName != null) && (webAuthPassword != null) ) {
			// Credentials are set only when both are non-null and the user name is non-empty. An
			// empty password is still passed on.
			if ( webAuthUserName.length() > 0) {
				call.setUsername(webAuthUserName);
				call.setPassword(webAuthPassword);
			}
		}
	}
	
	
	// URL retrieval
	/*
	 * This method will determine the appropriate URL to use for a particular service:
	 * the URL set via setServer() if any, else the one configured for the port name.
	 */
	private URL getURL(String name) {
		
		// Use the i/p url if one has been specified
		if (m_Url != null) {	
			return m_Url;
		}
		
		// Remove the namespace portion from this string leaving just the service name
		String serviceName = name.substring(sm_Namespace.length(), name.length());
		// The port name must start with sm_Namespace, as generateNamespace builds it, and the
		// prefix is cut off to leave the bundle key. For example, generateNamespace("Foo") gives
		// sm_Namespace + "Foo", and "Foo" is then looked up in sm_urls. A name shorter than the
		// prefix throws StringIndexOutOfBoundsException.
		return getPort(serviceName);
	}	
	
	
	/*
	 * Returns the URL associated with the Web Service name specified.
	 * Returns null if the name is null or has no configured URL.
	 */
	protected static URL getPort(String name) {
		URL port = null;
		if (name != null) {
			port = sm_urls.get(name);
		}
		return port;
	}
	
	
	/*
	 * Set up the keystore information (if specified) allowing 
	 * a TrustManager to perform a secure HTTPS connection.
	 */
	private void setKeystoreProperties() {
		// These are JVM-wide system properties and apply to every later SSL connection in the
		// process. An unset value leaves any existing property alone.
		if (sm_keystore != null) {
			System.setProperty("javax.net.ssl.trustStore", sm_keystore);
		}
		
		if (sm_keystore_pass != null) {
			System.setProperty("javax.net.ssl.trustStorePassword", sm_keystore_pass);
		}
	}
	
	
	/*
	 * Generate the SOAP Action URI for the supplied port and method name.
	 * 
	 * @param  name: The port name as fully qualified namespace.
	 * @param  method: The method to be called
	 */
	private String getSOAPAction(String name, String method) {
		
		// WebServiceName/ApiName 
		StringBuilder action = new StringBuilder(name);
		// For port Foo and method bar this gives sm_Namespace + "Foo/bar".
		action.append("/");
		action.append(method);
		
		return action.toString();
	}
	
	
	/*
	 * Record the actual XML that was sent for the request.
	 * Helps with debugging of SOAP request.
	 */
	private void recordRequest(Call call) {
		// This runs only after a successful invoke, so a failing request leaves the earlier XML,
		// or "<Not recorded>", in place.
		if (!m_RecordRequest || call == null) return;

		try {
			Message req = call.getMessageContext().getRequestMessage();
			if (req != null) {
				m_RequestXML = req.getSOAPEnvelope().toString();
			}
		} catch (Exception e) {
			// Ignore
		}
	}
	
	
	public String doRawRequest(String url, String method, Vector params) throws RemoteException {
		return "Unsupported";
	}
			

	/*
	 * Extract the cookies from the response headers in order to reuse them in a 
	 * followon Request (in order to reuse the connection)
	 */
	private void storeResponseCookies(Call call) {
		if (!m_Locator.isGatewayEnabled()) {
			// No need to perform this step, gateway is inactive.
			return;
		}
		
		// Get the information and extract the cookies themselves
		ArrayList<String> cookieValues = new ArrayList<String>();

		Message resp = call.getResponseMessage();
		if (resp != null) {
			MimeHeaders headers = resp.getMimeHeaders();
			Iterator<?> it = headers.getAllHeaders();
			while ( it.hasNext() ) {
				MimeHeader header = (MimeHeader) it.next();
				
				if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
					String value = header.getValue();
					
					// Ignore any data from and including the seperator
					int seperator = value.indexOf(';');
					// Only the name=value part before the first ';' is kept, so "id=42; Path=/" is
					// stored as "id=42".
					if ( seperator != -1 ) {
						cookieValues.add(value.substring(0, seperator));
					} else {
						cookieValues.add(value);
					}
				}
			}
		}

		// Stored cookies are replaced only when this response carried at least one Set-Cookie
		// header. Otherwise the earlier ones stay in use.
		if (cookieValues.size() > 0) {
			// Store the cookies for use in the next request
			String[] cookies = new String[cookieValues.size()];
			cookieValues.toArray(cookies);
			m_Locator.setRequestCookies(cookies);
		}
	}
	
	
	/*
	 * Initialise the Logger to its correct setup and make it static for all BaseRequest usage
	 */
	protected static Logger getLogger(String location) {
		// Already setup ? 
		if (sm_Logger != null) {
			return sm_Logger;
		}
		
		synchronized ( BaseRequest.class ) {
			// This second check under the class lock creates the logger only once when first calls
			// race. sm_Logger is volatile, so the unlocked check above sees the assigned
			// reference.
			if (sm_Logger == null) {
				// The fixed name means every BaseRequest instance and subclass logs through one
				// logger.
				sm_Logger = Logger.getLogger("com.lorranix.tta.webservices.client.apis.apache.Logger");
				try {	
					StringBuilder logFile = new StringBuilder();
					
					// If a logging location is specified, attach it first
					if ( (location != null) && (location.length() > 0) ) {
						logFile.append(location);
						
						// For location "logs" the file is "logs" + File.separator +
						// "SGDWebServiceCalls.log". With no location, the file is opened relative
						// to the working directory.
						if ( !location.endsWith(File.separator) ) {
							// Ensure the path ends with a separator
							logFile.append(File.separator);
						}	
					}
					
					// Always attach the default logging file
					logFile.append("SGDWebServiceCalls.log");
					
					FileHandler fh = new FileHandler(logFile.toString());
					fh.setFormatter(new SimpleFormatter());
					sm_Logger.addHandler(fh);
					// INFO is set only when the file handler opens. If it fails, the logger keeps
					// its inherited level and writes only to its parent handlers.
					sm_Logger.setLevel(Level.INFO);
				} catch (IOException ioe) {
					// Log to the default handlers only
				}
			}
		}
		
		return sm_Logger;
	}
	
	
	/*
	 * Inner class that caches Axis Call objects 
	 */
	static class CallCache {
		/**
		 * The largest number of cached Calls of each kind per URL; initCacheWork caps its counts
		 * to it.
		 */
		private static final int CACHED_CALL_COUNT = 100;
		private Service m_Service;
		
		// Thread-safe cache details - N.B. this is effectively a circular cache
		private final Call[] m_MappedCalls   = new Call[CACHED_CALL_COUNT];
		private final Call[] m_UnmappedCalls = new Call[CACHED_CALL_COUNT];
		
		private int m_MappedCount = 0;
		private int m_UnmappedCount = 0;
		
		private int m_MappedLastGet;
		private int m_UnmappedLastGet;
		
		private int m_MappedLastPut;
		private int m_UnmappedLastPut;
		
		CallCache() {
			m_Service = new Service();
			
			// Sets up the indexes initially, so that there is something to start from
			m_MappedCount = 0;
			m_UnmappedLastGet = 0;
			m_MappedLastGet = 0;
			
			m_UnmappedLastPut = 0;
			m_MappedLastPut = 0;
		}

		
		/*
		 * Returns the Service belonging to this cache object. 
		 */
		Service getService() {
			return m_Service;
		}
		
		
		/*
		 * Gets a Call of the requested kind if there is one available else returns a null reference.
		 */
		Call getCall(boolean mapped) {
			// The mapped and unmapped arrays each have their own lock, so the two kinds never
			// block each other.
			Call call = null;
			
			if (mapped) {
				// Always ensure access to this section is controlled
				synchronized (m_MappedCalls) {
					// Is there a Mapped entry in the cache?
					if (m_MappedCount > 0) {
						// The scan starts at the last put slot, so the Call returned most recently
						// is handed out first. It wraps round the array at most once.
						int i = m_MappedLastPut;
						for (int pass=0; pass < CACHED_CALL_COUNT; pass++) {
							if (m_MappedCalls[i] != null) {
								call = m_MappedCalls[i];
								m_MappedCalls[i] = null;
								m_MappedCount--;
								if (m_MappedLastPut > 0) m_MappedLastPut--;
								m_MappedLastGet = i;
								break;
							} else {
								if (sm_Logger.isLoggable(Level.FINEST)) {
									sm_Logger.finest("Mapped Cache GET, failed with "+i);
								}
							}
							i = ++i % CACHED_CALL_COUNT;
						}
					}
				}
				
			} else { // Unmapped
			
				synchronized (m_UnmappedCalls) {
					// Is there an Unmapped entry in the cache?
					if (m_UnmappedCount > 0) {
						int i = m_UnmappedLastPut;
						for (int pass=0; pass < CACHED_CALL_COUNT; pass++) {
							if (m_UnmappedCalls[i] != null) {
								call = m_UnmappedCalls[i];
								m_UnmappedCalls[i] = null;
								m_UnmappedCount--;
								if (m_UnmappedLastPut > 0) m_UnmappedLastPut--;
								m_UnmappedLastGet = i;
								break;
							} else {
								if (sm_Logger.isLoggable(Level.FINEST)) {
									sm_Logger.finest("Unmapped Cache GET, failed with "+i);
								}
							}
							i = ++i % CACHED_CALL_COUNT;
						}
					}
				}
			}
			
			return call;
		}
		
		
		/*
		 * Puts the call into either the mapped or unmapped cache (as appropriate).  
		 * If there is no room in the cache, the call is not stored.  If a call is 
		 * stored, this method ensures that the call is reflected correctly.
		 */
		void putCall(Call call, boolean mapped) {
			int i = 0;
			if (mapped) {
				// Always ensure access to this section is controlled
				synchronized (m_MappedCalls) {
					// Is there room in the cache?
					if (m_MappedCount < CACHED_CALL_COUNT) {
						// The scan starts at m_MappedLastGet, usually the slot that getCall last
						// emptied, and takes the first empty slot. The count check keeps a full
						// array from being scanned, and the Call is then not stored.
						i = m_MappedLastGet;
						for (int pass=0; pass < CACHED_CALL_COUNT; pass++) {
							if (m_MappedCalls[i] == null) {
								// Store the returned Call in place
								m_MappedCalls[i] = call;
								m_MappedCount++;
								m_MappedLastPut = i;
								if (m_MappedLastGet < CACHED_CALL_COUNT - 1) m_MappedLastGet++;
								break;
							} else {
								if (sm_Logger.isLoggable(Level.FINEST)) {
									sm_Logger.finest("Mapped Cache PUT, failed with "+i);
								}
							}
							i = ++i % CACHED_CALL_COUNT;
						}
					}
				}
				
			} else {  // Unmapped
				
				// Always ensure access to this section is controlled
				synchronized (m_UnmappedCalls) {
					if (m_UnmappedCount < CACHED_CALL_COUNT) {
						i = m_UnmappedLastGet;
						for (int pass=0; pass < CACHED_CALL_COUNT; pass++) {
							if (m_UnmappedCalls[i] == null) {
								// Store the returned Call in place
								m_UnmappedCalls[i] = call;
								m_UnmappedCount++;
								m_UnmappedLastPut = i;
								if (m_UnmappedLastGet < CACHED_CALL_COUNT - 1) m_UnmappedLastGet++;
								break;
							} else {
								if (sm_Logger.isLoggable(Level.FINEST)) {
									sm_Logger.finest("Unmapped Cache PUT, failed with "+i);
								}
							}
							i = ++i % CACHED_CALL_COUNT;
						}
					}
				}
			}	
		}
	}
	
	
	/*
	 * Cache of CallCache objects based on URL address
	 */
	private static final Map<String,CallCache> sm_Cache = new HashMap<String,CallCache>();
	
	
	/*
	 * Unique identifier assigned to all BaseRequest objects
	 */
	private static int sm_Id = 0;
	private final static Object sm_IdMon = new Object();
	private final int m_Id;

	
}
