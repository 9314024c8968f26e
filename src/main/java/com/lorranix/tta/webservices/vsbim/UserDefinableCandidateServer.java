package com.lorranix.tta.webservices.vsbim;

/**
 * A candidate whose host the user enters; it starts with no hostname or address.
 */
public class UserDefinableCandidateServer extends CandidateServer {

    public UserDefinableCandidateServer() {
        super((ICandidateServer) null);
    }

    public boolean isUserDefinable() {
        return true;
    }
}
