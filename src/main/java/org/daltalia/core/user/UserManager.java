package org.daltalia.core.user;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The user directory, users.properties: 'populationId/login = full name'. */
public class UserManager
{
    /** Avalon ROLE */
    public static final String ROLE = UserManager.class.getName();

    private final Properties _users = new Properties();

    /**
     * Reads the user directory.
     * @throws IOException if it cannot be read.
     */
    public UserManager() throws IOException
    {
        // A missing users.properties gives a null stream, and load then throws
        // NullPointerException rather than IOException.
        try (InputStream is = getClass().getResourceAsStream("/users.properties"))
        {
            _users.load(is);
        }
    }

    /**
     * A user.
     * @param populationId the population's identifier.
     * @param login the login.
     * @return the user, or null if unknown.
     */
    public User getUser(String populationId, String login)
    {
        // The key is the identity's string form, which must match the file's 'populationId/login'
        // keys. An unknown user gives null, not an exception.
        String fullName = _users.getProperty(new UserIdentity(populationId, login).toString());
        return fullName == null ? null : new User(fullName);
    }
}
