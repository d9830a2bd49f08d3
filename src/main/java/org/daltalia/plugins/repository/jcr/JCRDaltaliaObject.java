package org.daltalia.plugins.repository.jcr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;

import org.apache.jackrabbit.commons.JcrUtils;

/** A {@link DaltaliaObject} stored in a JCR node. */
public class JCRDaltaliaObject implements ModifiableTraversableDaltaliaObject
{
    private final Node _node;

    /** @param node the node. */
    public JCRDaltaliaObject(Node node)
    {
        _node = node;
    }

    /**
     * Runs a repository call, throwing its failure as a {@link DaltaliaRepositoryException}.
     * @param call the call.
     * @return its result.
     */
    public static <T> T call(Callable<T> call)
    {
        // Catches every Exception, runtime ones included, so a nested call's
        // DaltaliaRepositoryException is wrapped again. Errors pass through.
        try
        {
            return call.call();
        }
        catch (Exception e)
        {
            throw new DaltaliaRepositoryException("Repository failure", e);
        }
    }

    /**
     * The values of a multiple property.
     * @param node the node.
     * @param name the property.
     * @return the values, none if the property is missing.
     */
    public static List<String> getStrings(Node node, String name)
    {
        return call(() ->
        {
            List<String> values = new ArrayList<>();
            // A single-valued property makes getValues throw ValueFormatException, which arrives
            // wrapped.
            for (Value value : node.hasProperty(name) ? node.getProperty(name).getValues() : new Value[0])
            {
                values.add(value.getString());
            }
            return values;
        });
    }

    /**
     * @param name a child's name.
     * @return the name.
     * @throws RepositoryException if the name is a path.
     */
    public static String checkName(String name) throws RepositoryException
    {
        // Only these two forms are refused here, and any other name rules are left to the
        // repository.
        if (name.contains("/") || name.equals(".."))
        {
            throw new RepositoryException("Not a name: " + name);
        }
        return name;
    }

    /**
     * The value of a property.
     * @param name the property.
     * @return the value, or null.
     */
    protected String _getString(String name)
    {
        // Gives null for a missing property, but an empty string for an empty one.
        return call(() -> _node.hasProperty(name) ? _node.getProperty(name).getString() : null);
    }

    /** @return the node. */
    public Node getNode()
    {
        return _node;
    }

    @Override
    public String getId()
    {
        return call(_node::getIdentifier);
    }

    @Override
    public String getName()
    {
        return call(_node::getName);
    }

    @Override
    public <A extends DaltaliaObject> A getParent()
    {
        // The parent must have one of the resolver's node types, or resolve fails.
        return DaltaliaObjectResolver.resolve(call(_node::getParent));
    }

    /** @return the children. */
    public List<DaltaliaObject> getChildren()
    {
        List<DaltaliaObject> children = new ArrayList<>();
        // One child of an unmapped type fails the whole listing.
        for (Node child : call(() -> JcrUtils.getChildNodes(_node)))
        {
            children.add(DaltaliaObjectResolver.resolve(child));
        }
        return children;
    }

    @Override
    public boolean hasChild(String name)
    {
        // The name is not passed through checkName, so a relative path is accepted here.
        return call(() -> _node.hasNode(name));
    }

    @Override
    public <A extends DaltaliaObject> A getChild(String name)
    {
        return DaltaliaObjectResolver.resolve(call(() -> _node.getNode(checkName(name))));
    }

    @Override
    public <A extends DaltaliaObject> A createChild(String name, String type)
    {
        // The node exists only in the session until saveChanges.
        return DaltaliaObjectResolver.resolve(call(() -> _node.addNode(checkName(name), type)));
    }

    @Override
    public void saveChanges()
    {
        call(() ->
        {
            // Saves every pending change of the session, not only this node's.
            _node.getSession().save();
            return null;
        });
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by identifier across wrapper classes, so any two DaltaliaObjects of one node
        // are equal. hashCode agrees.
        return obj instanceof DaltaliaObject && getId().equals(((DaltaliaObject) obj).getId());
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }
}
