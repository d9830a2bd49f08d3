package org.daltalia.intranet.project;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.Node;

import org.daltalia.intranet.project.objects.Project;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.jackrabbit.commons.JcrUtils;

/** Gives the projects, stored under /projects, their pages, and the tags known to the intranet. */
public class ProjectManager implements Serviceable
{
    /** Avalon ROLE */
    public static final String ROLE = ProjectManager.class.getName();

    /** The resolver of the repository objects. */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * A project.
     * @param name the project's name.
     * @return the project.
     */
    public Project getProject(String name)
    {
        return DaltaliaObjectResolver.resolve(JCRDaltaliaObject.call(() -> _resolver.getSession().getNode("/projects/" + name)));
    }

    /**
     * The page of a project that has a tag.
     * @param project the project.
     * @param tag the tag.
     * @return the page, or null.
     */
    public Page getProjectPage(Project project, String tag)
    {
        return (Page) project.getChildren().stream().filter(child -> child instanceof Page && ((Page) child).getTags().contains(tag)).findFirst().orElse(null);
    }

    /**
     * Adds tags to those known, kept in the node /tags.
     * @param tags the tags.
     */
    public void addTags(Collection<String> tags)
    {
        JCRDaltaliaObject.call(() ->
        {
            Node node = JcrUtils.getOrAddNode(_resolver.getSession().getRootNode(), "tags");
            Set<String> allTags = new TreeSet<>(tags);
            allTags.addAll(JCRDaltaliaObject.getStrings(node, "tags"));
            node.setProperty("tags", allTags.toArray(new String[0]));
            node.getSession().save();
            return null;
        });
    }
}
