package com.lorranix.tta.client.printing;

import java.util.Vector;

/**
 * Receives DelayedQueryListener results on the listener's own thread.
 */
public interface DelayedQueryCallback {
    public static final String queryName = "DelayedQuery";  
    // Called with the results of a query; returning false stops the listener.
    public boolean onQueryResult(DelayedQueryListener querier, 
				 int responseCount,
				 Vector responseData,
				 int responseState, int adminConfig); 
}
