package org.daltalia.core.user;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.cocoon.components.ContextHelper;

/** Gives the current user, carried by the Cocoon request as 'currentUser'. */
public class CurrentUserProvider implements Contextualizable
{
    /** Avalon ROLE */
    public static final String ROLE = CurrentUserProvider.class.getName();

    private Context _context;

    @Override
    public void contextualize(Context context)
    {
        _context = context;
    }

    /** @return the current user. */
    public UserIdentity getUser()
    {
        // Read on every call, so a change to the request's 'currentUser' attribute shows at once.
        // It is null when the attribute is unset.
        return (UserIdentity) ContextHelper.getRequest(_context).getAttribute("currentUser");
    }
}
