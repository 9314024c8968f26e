package com.lorranix.tta.client.proxy;

/**
 * Abstract, root class for the platform-specific classes that implement the code to read or write values in the registry,
 * on a 'whichever is available' basis.
 * <ul>
 * <li>On client machines with WFC available, the WFC-based accessor is returned.</li>
 * <li>Otherwise, an accessor reading the registry directly is used.</li>
 * </ul>
 *
 */
public abstract class RegistryAccess
{
    /**
     * Root key names, current user first and local machine second.
     */
    protected static final String REGISTRY_ROOT_KEYS[] =
    {"HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE"};
    
    protected ProxyContext logger;
    protected boolean debugEnabled;
    
    protected RegistryAccess()
    {
    }
    
    /**
     * Reads the specified value, if it exists under at least one of the root keys.
     * 
     * @param keyStr Key under root-key where the value is written.
     * @param valueStr Value whose value is to be returned.
     * @param rootKeys The root keys under which the keyStr value is sought.
     * @param localMachineRoot Should the value be read from local machine?
     * @param debug Extra debugging enabled.
     */
    public abstract boolean readRegistryValue(String keyStr, String valueStr, String[] rootKeys, boolean localMachineRoot, boolean debug);
    
    protected void setLogger(ProxyContext l) 
    {
        logger = l;
    }
    
    protected void setDebugEnabled(boolean b) 
    {
        debugEnabled = b;
    }
    
    /**
     * Creates the platform-specific subclass of this class, for reading and writing values in the registry.
     * 
     * @param hasWFC WFC availability flag, to instantiate the WFC-based accessor class.
     * @param logger the logger instance
     * @param debugEnabled the debug flag
     * @return The 'registry accessor'.
     */
    public static RegistryAccess 
    createRegistryAccess(boolean hasWFC, ProxyContext logger, boolean debugEnabled) 
    {
        RegistryAccess registryAccess = null;
        // With hasWFC false, the WFC classes are not even probed.
        if (hasWFC) 
        {
            try 
            {
                // Both WFC classes must load before the accessor is instantiated; any failure
                // there, including instantiation or the cast, is caught and leads to the direct
                // accessor below.
                Class.forName("com.ms.wfc.app.RegistryKey");
                Class.forName("com.ms.wfc.app.Registry");
                registryAccess = (RegistryAccess)Class.forName("com.lorranix.tta.client.qF.m").newInstance();
                // logger must not be null: it is used here and below before being stored on the
                // accessor.
                if (logger.shouldLog(2)) {
                    logger.log(2, "Using WFC.");
                }
            } 
            catch (Exception e) 
            {
                if (logger.shouldLog(1)) {
                    logger.log(1, "Failed to find WFC.");
                }
            }
        }
        if (registryAccess == null) 
        {
            registryAccess = new RegeditRegistryAccessor();
            if (logger.shouldLog(2)) {
                logger.log(2, "Reading the registry directly (no WFC).");
            }
        }
        // Logger and debug flag are set only after construction, so an accessor cannot use them in
        // its no-arg constructor.
        registryAccess.setLogger(logger);
        registryAccess.setDebugEnabled(debugEnabled);
        return registryAccess;
    }
}
