package org.daltalia.intranet.documents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Repository;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.intranet.project.ProjectManager;
import org.daltalia.intranet.project.rights.ProjectRightHelper;
import org.daltalia.plugins.explorer.resources.actions.AddOrUpdateResourceHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.background.BackgroundRequest;
import org.apache.cocoon.servlet.multipart.PartInMemory;
import org.apache.jackrabbit.oak.jcr.Jcr;

/** Stand-in for the Daltalia platform, not in this repository: it seeds an in-memory repository and joins the components. */
public final class DocumentsExample
{
    /** The seeded project. */
    public static final String PROJECT = "intranet";
    /** The seeded member of the project. */
    public static final UserIdentity MEMBER = new UserIdentity("daltalia", "jdoe");

    /**
     * Uploads files to the documents root (a zip is expanded) and prints its listing.
     * @param args the files.
     * @throws Exception on failure.
     */
    public static void main(String[] args) throws Exception
    {
        // The components read the project and the current user from this request. 'currentUser'
        // must be a UserIdentity, since CurrentUserProvider casts it.
        Request request = new BackgroundRequest(null, "", "", "");
        request.setAttribute("projectName", PROJECT);
        request.setAttribute("currentUser", MEMBER);
        DocumentManager documentManager = (DocumentManager) start(request).lookup(DocumentManager.ROLE);
        for (String arg : args)
        {
            Path path = Path.of(arg);
            // Only names ending in ".zip" are expanded, and the check is case-sensitive. The null
            // folder means the documents root, and the two false flags make a plain add, so a
            // taken name is refused.
            documentManager.addFile(new PartInMemory(Map.of("filename", path.getFileName().toString()), Files.readAllBytes(path)), null, arg.endsWith(".zip"), false, false);
        }
        // Lists the documents root, printing one map per line.
        documentManager.getChildDocumentsData((String) null).forEach(System.out::println);
    }

    /**
     * Makes and seeds the repository, and joins the components as the platform does.
     * @param request the Cocoon request.
     * @return the components, under their ROLE.
     * @throws Exception on failure.
     */
    public static ServiceManager start(Request request) throws Exception
    {
        DefaultServiceManager manager = new DefaultServiceManager();
        // Registered under the Repository class name, which DaltaliaObjectResolver looks up. Each
        // call makes a fresh in-memory repository, so the seeding below never meets existing
        // nodes.
        manager.put(Repository.class.getName(), new Jcr().createRepository());
        DefaultContext context = new DefaultContext();
        // ContextHelper.getRequest reads the request back from this key.
        context.put(ContextHelper.CONTEXT_REQUEST_OBJECT, request);
        // Each component comes after those it looks up.
        List<Object> components = List.of(new DaltaliaObjectResolver(), new CurrentUserProvider(), new UserManager(), new ProjectManager(),
                new ProjectRightHelper(), new AddOrUpdateResourceHelper(), new DocumentManager());
        for (Object component : components)
        {
            // Each component is registered under its public static ROLE, and a class without one
            // fails here with NoSuchFieldException.
            manager.put((String) component.getClass().getField("ROLE").get(null), component);
            if (component instanceof Serviceable)
            {
                ((Serviceable) component).service(manager);
            }
            if (component instanceof Contextualizable)
            {
                ((Contextualizable) component).contextualize(context);
            }
        }

        // Node types are already registered by the resolver at this point, so the typed nodes
        // below can be made.
        Node project = ((DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE)).getSession().getRootNode()
                .addNode("projects").addNode(PROJECT, "daltalia:project");
        // Members are stored in the identity's string form, the form Project.getMembers returns.
        project.setProperty("members", new String[] {MEMBER.toString()});
        // The name must be "explorer", the child Project.getExplorerRootNode looks up.
        project.addNode("explorer", "daltalia:resources-collection");
        // This tag is how the documents module page is found.
        project.addNode("documents-page", "daltalia:page").setProperty("tags", new String[] {DocumentManager.DOCUMENT_MODULE_TAG});
        // Nothing added above is persisted until this save.
        project.getSession().save();
        return manager;
    }
}
