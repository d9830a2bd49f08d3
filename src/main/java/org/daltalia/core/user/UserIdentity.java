package org.daltalia.core.user;

/** Identifies a user: the population holding the user, and the login in it. */
public class UserIdentity
{
    private final String _populationId;
    private final String _login;

    /**
     * Constructor.
     * @param populationId the population's identifier.
     * @param login the login.
     */
    public UserIdentity(String populationId, String login)
    {
        _populationId = populationId;
        _login = login;
    }

    /** @return the population's identifier. */
    public String getPopulationId()
    {
        return _populationId;
    }

    /** @return the login. */
    public String getLogin()
    {
        return _login;
    }

    /** @return 'populationId/login', as the user directory and the projects hold it. */
    @Override
    public String toString()
    {
        return _populationId + "/" + _login;
    }
}
