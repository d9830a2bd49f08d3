package org.daltalia.intranet.documents.objects;

import javax.jcr.Node;

import org.daltalia.plugins.explorer.resources.jcr.JCRResourcesCollection;

/** A documents folder, with a description. */
public class IntranetResourceCollection extends JCRResourcesCollection
{
    /** @param node the node. */
    public IntranetResourceCollection(Node node)
    {
        super(node);
    }

    /** @return the description, or null. */
    public String getDescription()
    {
        return _getString("description");
    }

    /** @param description the new description. */
    public void setDescription(String description)
    {
        call(() -> getNode().setProperty("description", description));
    }
}
