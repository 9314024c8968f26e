package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/**
 * This interface defines containers of nodes.
 */
public interface NodeContainer {
    /**
     * Return an enumeration of the associated nodes.
     */
    Enumeration getNodes();
    /**
     * Add a node to the container.
     */
    void addNode(Node node);
}
