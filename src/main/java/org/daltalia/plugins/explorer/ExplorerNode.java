package org.daltalia.plugins.explorer;

import org.daltalia.plugins.repository.DaltaliaObject;

/** A node of the explorer: a project's explorer root or a folder. */
public interface ExplorerNode extends DaltaliaObject
{
}
