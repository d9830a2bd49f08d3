package org.daltalia.plugins.explorer.resources.jcr;

import javax.jcr.Node;

import org.daltalia.plugins.explorer.resources.ModifiableResourceCollection;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;

/** A folder stored in a node of type daltalia:resources-collection. */
public class JCRResourcesCollection extends JCRDaltaliaObject implements ModifiableResourceCollection
{
    /** @param node the node. */
    public JCRResourcesCollection(Node node)
    {
        super(node);
    }
}
