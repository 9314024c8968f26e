/*
 * Extends the SGD broker so that every candidate list also offers a user-definable entry whose
 * hostname is to be entered. initialise reads the params property to decide whether those entries
 * are permanent, so it must run before getCandidateServers for that flag to apply.
 * getCandidateServers takes the parent's map and either creates a single entry keyed by the
 * mapping property or appends one entry to each existing type.
 */
package com.lorranix.tta.webservices.vsbim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class UserDefinedSGDBroker
    extends SGDBroker {
    
    public final static String CREATE_APPSERVER = "createAppserver";
    
    /**
     * Set only in initialise and copied into every user-definable candidate created afterwards.
     */
    private boolean freetextPermanent = false;

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.SGDBroker#initialise(java.util.Map)
     */
    public void initialise(Map<String, String> properties) throws VirtualServerBrokerException {
        String paramsString = properties.get(IVirtualServerBroker.PARAMS);
        // Substring test: any params value containing createAppserver turns it on. The flag is set
        // before the parent's initialise runs.
        if (paramsString != null && paramsString.contains(CREATE_APPSERVER)) {
            this.freetextPermanent = true;
        }
        super.initialise(properties);
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.SGDBroker#getCandidateServers(java.util.Map)
     */
    public Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> properties)
            throws VirtualServerBrokerAuthException, VirtualServerBrokerException {
        Map<String, List<ICandidateServer>> candidateServers = super.getCandidateServers(properties);
        String mappingName = properties.get("mapping");
        // When the parent returns no types, one list is keyed by the mapping property, and that
        // key is null when the property is absent.
        if (candidateServers.size() == 0) {
            List<ICandidateServer> candidateList = new ArrayList<ICandidateServer>();
            CandidateServer userDefinedSGD = new UserDefinableCandidateServer();
            userDefinedSGD.setType(mappingName);
            userDefinedSGD.setPermanent(this.freetextPermanent);
            userDefinedSGD.setDescription("Enter a hostname");
            candidateList.add(userDefinedSGD);
            candidateServers.put(userDefinedSGD.getType(), candidateList);
        } else {
            Set<Entry<String, List<ICandidateServer>>> candidateServerEntries = candidateServers.entrySet();
            for (Entry<String, List<ICandidateServer>> entry : candidateServerEntries) {
                String type = entry.getKey();

                // A new candidate is made per type, so lists never share one object; for example,
                // types A and B each get their own appended entry.
                CandidateServer userDefinedSGD = new UserDefinableCandidateServer();
                userDefinedSGD.setType(type);
                userDefinedSGD.setPermanent(this.freetextPermanent);
                userDefinedSGD.setDescription("Enter a hostname");
                List<ICandidateServer> value = entry.getValue();
                
                if (value == null) {
                    value = new ArrayList<ICandidateServer>();
                }
                
                value.add(userDefinedSGD);
                // Put back under the same key so that a list created for a null value gets stored;
                // an existing list already holds the addition.
                candidateServers.put(type, value);
            }
        }
        
        return candidateServers;
    }
}
