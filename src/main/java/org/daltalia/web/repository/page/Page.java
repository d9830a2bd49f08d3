package org.daltalia.web.repository.page;

import java.util.List;

import javax.jcr.Node;

import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;

/** A page, stored in a node of type daltalia:page. */
public class Page extends JCRDaltaliaObject
{
    /** @param node the node. */
    public Page(Node node)
    {
        super(node);
    }

    /** @return the tags. */
    public List<String> getTags()
    {
        return getStrings(getNode(), "tags");
    }
}
