package org.daltalia.plugins.repository;

/** Thrown when the repository fails. */
public class DaltaliaRepositoryException extends RuntimeException
{
    /**
     * Constructor.
     * @param message the message.
     * @param cause the cause.
     */
    public DaltaliaRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
