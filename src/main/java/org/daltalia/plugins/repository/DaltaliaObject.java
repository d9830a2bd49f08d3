package org.daltalia.plugins.repository;

/** An object of the Daltalia repository. */
public interface DaltaliaObject
{
    /** @return the unique identifier. */
    String getId();

    /** @return the name. */
    String getName();

    /** @return the parent. */
    <A extends DaltaliaObject> A getParent();
}
