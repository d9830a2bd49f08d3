package org.daltalia.plugins.explorer.resources;

import java.util.List;

import org.daltalia.plugins.explorer.ExplorerNode;
import org.daltalia.plugins.repository.DaltaliaObject;

/** A folder. */
public interface ResourceCollection extends ExplorerNode
{
    /** @return the folders and files in this folder. */
    List<DaltaliaObject> getChildren();
}
