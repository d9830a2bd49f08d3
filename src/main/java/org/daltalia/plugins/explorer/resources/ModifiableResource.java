package org.daltalia.plugins.explorer.resources;

import java.io.InputStream;

import org.daltalia.core.user.UserIdentity;

/** A file that can be written. */
public interface ModifiableResource extends Resource
{
    /**
     * Sets the content, modified now.
     * @param data the content, closed once read.
     * @param mimeType the mime type.
     * @param author the author.
     */
    void setData(InputStream data, String mimeType, UserIdentity author);

    /** @param description the new Dublin Core description, or null. */
    void setDCDescription(String description);

    /** @param tags the new Dublin Core subject: the tags. */
    void setDCSubject(String[] tags);
}
