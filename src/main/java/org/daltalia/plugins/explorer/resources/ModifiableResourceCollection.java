package org.daltalia.plugins.explorer.resources;

import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;

/** A folder that can be written. */
public interface ModifiableResourceCollection extends ResourceCollection, ModifiableTraversableDaltaliaObject
{
}
