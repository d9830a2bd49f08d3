package org.daltalia.plugins.repository;

/** A {@link DaltaliaObject} whose children can be read and added. */
public interface ModifiableTraversableDaltaliaObject extends DaltaliaObject
{
    /**
     * Tests if a child exists.
     * @param name the child's name.
     * @return true if it exists.
     */
    boolean hasChild(String name);

    /**
     * A child.
     * @param name the child's name.
     * @return the child.
     */
    <A extends DaltaliaObject> A getChild(String name);

    /**
     * Adds a child, kept by {@link #saveChanges()}.
     * @param name the child's name.
     * @param type the child's node type.
     * @return the child.
     */
    <A extends DaltaliaObject> A createChild(String name, String type);

    /** Saves the pending changes. */
    void saveChanges();
}
