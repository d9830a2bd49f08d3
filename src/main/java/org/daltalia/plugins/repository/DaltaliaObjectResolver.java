/*
 * Turns repository nodes into typed objects chosen by their primary node type, and keeps one JCR
 * session per thread. service must run before anything else: it looks up the repository, sets up a
 * lazy login for each thread, and registers the node types of /daltalia.cnd through the calling
 * thread's session. Callers then reach nodes through getSession, which refreshes the session
 * before returning it, and wrap those nodes with resolve or resolveById.
 */
package org.daltalia.plugins.repository;

import java.io.InputStreamReader;
import java.util.Map;
import java.util.function.Function;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.daltalia.intranet.documents.objects.IntranetResourceCollection;
import org.daltalia.intranet.project.objects.Project;
import org.daltalia.plugins.explorer.resources.jcr.JCRResource;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.jackrabbit.commons.cnd.CndImporter;

/** Gives the {@link DaltaliaObject} of a repository node, chosen by its node type. */
public class DaltaliaObjectResolver implements Serviceable
{
    /** Avalon ROLE */
    public static final String ROLE = DaltaliaObjectResolver.class.getName();

    /**
     * Keyed by the exact primary node type name, so a node of type 'daltalia:page' is built as a
     * Page.
     */
    private static final Map<String, Function<Node, DaltaliaObject>> __OBJECTS = Map.of(
            "daltalia:resources-collection", IntranetResourceCollection::new,
            "daltalia:resource", JCRResource::new,
            "daltalia:project", Project::new,
            "daltalia:page", Page::new);

    /**
     * Each thread gets its own session, so no session is ever shared across threads.
     */
    private ThreadLocal<Session> _session;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        Repository repository = (Repository) manager.lookup(Repository.class.getName());
        // Each thread logs in on its first get, using the system properties repository.login and
        // repository.password, each defaulting to 'admin'; a failed login surfaces as a
        // DaltaliaRepositoryException.
        _session = ThreadLocal.withInitial(() -> JCRDaltaliaObject.call(() -> repository.login(
                new SimpleCredentials(System.getProperty("repository.login", "admin"), System.getProperty("repository.password", "admin").toCharArray()))));
        // The node types must be registered before any node of these types is added.
        JCRDaltaliaObject.call(() -> CndImporter.registerNodeTypes(new InputStreamReader(getClass().getResourceAsStream("/daltalia.cnd")), getSession()));
    }

    /** @return this thread's session, refreshed. */
    public Session getSession()
    {
        return JCRDaltaliaObject.call(() ->
        {
            // refresh(true) brings in changes saved by other sessions while keeping this session's
            // unsaved ones.
            _session.get().refresh(true);
            return _session.get();
        });
    }

    /**
     * The object of an identifier.
     * @param id the identifier.
     * @return the object.
     */
    public <A extends DaltaliaObject> A resolveById(String id)
    {
        // The lookup goes through the refreshed session, so a node that another thread has saved
        // is found.
        return resolve(JCRDaltaliaObject.call(() -> getSession().getNodeByIdentifier(id)));
    }

    /**
     * The object of a node.
     * @param node the node.
     * @return the object.
     */
    @SuppressWarnings("unchecked")
    public static <A extends DaltaliaObject> A resolve(Node node)
    {
        String type = JCRDaltaliaObject.call(() -> node.getPrimaryNodeType().getName());
        // The cast is unchecked, so a caller expecting another subtype fails with a
        // ClassCastException where it assigns the result.
        return (A) __OBJECTS.get(type).apply(node);
    }
}
