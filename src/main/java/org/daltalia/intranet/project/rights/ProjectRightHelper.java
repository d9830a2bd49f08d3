package org.daltalia.intranet.project.rights;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.intranet.project.objects.Project;
import org.daltalia.plugins.explorer.ExplorerNode;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/** Tells what the current user may do in a project. */
public class ProjectRightHelper implements Serviceable
{
    /** Avalon ROLE */
    public static final String ROLE = ProjectRightHelper.class.getName();

    /** The provider of the current user. */
    protected CurrentUserProvider _currentUserProvider;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
    }

    /**
     * Tests if the current user may read a node: if the user is a member of its project.
     * @param node the node.
     * @return true if the user may.
     */
    public boolean hasReadAccess(ExplorerNode node)
    {
        DaltaliaObject object = node;
        while (!(object instanceof Project))
        {
            object = object.getParent();
        }
        return ((Project) object).getMembers().contains(_currentUserProvider.getUser().toString());
    }
}
