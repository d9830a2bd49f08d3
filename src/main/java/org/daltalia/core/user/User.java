package org.daltalia.core.user;

/** A user of the user directory. */
public class User
{
    private final String _fullName;

    /** @param fullName the full name. */
    public User(String fullName)
    {
        _fullName = fullName;
    }

    /** @return the full name. */
    public String getFullName()
    {
        return _fullName;
    }
}
