package org.daltalia.plugins.explorer.resources.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.daltalia.plugins.explorer.resources.ModifiableResource;
import org.daltalia.plugins.explorer.resources.ModifiableResourceCollection;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.explorer.resources.jcr.JCRResource;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Operations on the folders and files of the explorer. */
public class ExplorerResourcesDAO implements Serviceable, Contextualizable
{
    /** The resolver of the repository objects. */
    protected DaltaliaObjectResolver _resolver;
    /** The Avalon context. */
    protected Context _context;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public void contextualize(Context context)
    {
        _context = context;
    }

    /** @return the logger. */
    protected Logger getLogger()
    {
        return LoggerFactory.getLogger(getClass());
    }

    /**
     * Gives the name itself if it is free, else adds "-2", "-3"… before the last dot. For example,
     * "plan.txt" becomes "plan-2.txt", "notes" becomes "notes-2", ".cfg" becomes "-2.cfg" and
     * "a.tar.gz" becomes "a.tar-2.gz". The loop ends only on a free name.
     */
    static String _getFreeName(ModifiableTraversableDaltaliaObject parent, String name)
    {
        String base = StringUtils.substringBeforeLast(name, ".");
        String freeName = name;
        for (int i = 2; parent.hasChild(freeName); i++)
        {
            freeName = base + "-" + i + name.substring(base.length());
        }
        return freeName;
    }

    /**
     * Adds a folder.
     * @param parent the parent folder.
     * @param name the name.
     * @param renameIfExists true to take a free name if the name is taken.
     * @param errors gets 'already-exist' if the name is taken.
     * @return the new folder, or null.
     */
    public ResourceCollection addResourceCollection(ModifiableResourceCollection parent, String name, boolean renameIfExists, List<String> errors)
    {
        // A taken name with renaming allowed falls through to _getFreeName. A free name passes
        // through it unchanged.
        if (parent.hasChild(name) && !renameIfExists)
        {
            errors.add("already-exist");
            return null;
        }
        // createChild refuses a path-like name with DaltaliaRepositoryException. The folder is
        // persisted only by the save that follows.
        ResourceCollection collection = parent.createChild(_getFreeName(parent, name), "daltalia:resources-collection");
        parent.saveChanges();
        return collection;
    }

    /**
     * Renames an object.
     * @param object the object.
     * @param name the new name.
     * @param errors gets 'already-exist' if the name is taken.
     * @return the renamed object, or null.
     * @throws RepositoryException if the repository fails.
     */
    public <A extends DaltaliaObject> A renameObject(DaltaliaObject object, String name, List<String> errors) throws RepositoryException
    {
        Session session = _resolver.getSession();
        Node node = session.getNodeByIdentifier(object.getId());
        // Renaming to the current name counts as taken, since the node is its parent's child. A
        // name with '/' is tested here as a relative path, before checkName refuses it below.
        if (node.getParent().hasNode(name))
        {
            errors.add("already-exist");
            return null;
        }
        // checkName throws an unwrapped RepositoryException for a path-like name, before anything
        // is moved.
        session.move(node.getPath(), node.getParent().getPath() + "/" + JCRDaltaliaObject.checkName(name));
        session.save();
        return _resolver.resolveById(object.getId());
    }

    /**
     * Renames a file.
     * @param file the file.
     * @param name the new name.
     * @param errors gets 'already-exist' if the name is taken.
     * @return the renamed file, or null.
     * @throws RepositoryException if the repository fails.
     */
    public JCRResource renameResource(JCRResource file, String name, List<String> errors) throws RepositoryException
    {
        return renameObject(file, name, errors);
    }

    /**
     * Deletes an object.
     * @param object the object.
     * @param errors the errors.
     * @return the parent's identifier.
     */
    public String deleteObject(DaltaliaObject object, List<String> errors)
    {
        // Read before removal, since the removed node can no longer reach its parent.
        String parentId = object.getParent().getId();
        JCRDaltaliaObject.call(() ->
        {
            Session session = _resolver.getSession();
            // Removing a node removes its whole subtree.
            session.getNodeByIdentifier(object.getId()).remove();
            session.save();
            return null;
        });
        return parentId;
    }

    /**
     * Sets the Dublin Core metadata of a file.
     * @param file the file.
     * @param values 'dc_description' and 'dc_subject' (a list).
     */
    @SuppressWarnings("unchecked")
    public void setDCMetadata(ModifiableResource file, Map<String, Object> values)
    {
        // A missing description clears it to null. 'dc_subject' must be present, or this throws
        // NullPointerException.
        file.setDCDescription((String) values.get("dc_description"));
        file.setDCSubject(((List<String>) values.get("dc_subject")).toArray(new String[0]));
    }

    /**
     * Tests if a folder holds a name.
     * @param folder the folder.
     * @param name the name.
     * @return true if it does.
     */
    public boolean isResourceExist(ResourceCollection folder, String name)
    {
        // Compares exact, case-sensitive names. Every child is resolved, so one child of an
        // unmapped type fails the whole test.
        return folder.getChildren().stream().anyMatch(child -> child.getName().equals(name));
    }
}
