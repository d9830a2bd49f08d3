package org.daltalia.plugins.explorer.resources;

import java.io.InputStream;
import java.util.Date;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.repository.DaltaliaObject;

/** A file. */
public interface Resource extends DaltaliaObject
{
    /** @return the last author. */
    UserIdentity getAuthor();

    /** @return the Dublin Core description, or null. */
    String getDCDescription();

    /** @return the Dublin Core subject: the tags. */
    String[] getDCSubject();

    /** @return the mime type. */
    String getMimeType();

    /** @return the length of the content in bytes. */
    long getLength();

    /** @return the content. */
    InputStream getInputStream();

    /** @return the date of the last modification. */
    Date getLastModified();
}
