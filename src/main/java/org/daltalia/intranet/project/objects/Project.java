package org.daltalia.intranet.project.objects;

import java.util.List;

import javax.jcr.Node;

import org.daltalia.plugins.explorer.ExplorerNode;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;

/** A project (daltalia:project): its members, explorer root and pages. */
public class Project extends JCRDaltaliaObject
{
    /** @param node the node. */
    public Project(Node node)
    {
        super(node);
    }

    /** @return the explorer root. */
    public ExplorerNode getExplorerRootNode()
    {
        // The child is resolved by its node type, so it must be a daltalia:resources-collection. A
        // missing child throws DaltaliaRepositoryException.
        return getChild("explorer");
    }

    /** @return the members as 'populationId/login'. */
    public List<String> getMembers()
    {
        // Gives an empty list, not null, when the project has no 'members' property.
        return getStrings(getNode(), "members");
    }
}
