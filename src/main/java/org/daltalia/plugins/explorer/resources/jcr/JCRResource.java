/*
 * Keeps a file's content and metadata as properties of its repository node. These are the binary
 * data, the MIME type, the last modification time, the author split into population and login, and
 * the Dublin Core description and subject. Setters only set properties and never save, leaving
 * that to the caller, as AddOrUpdateResourceHelper does with saveChanges.
 */
package org.daltalia.plugins.explorer.resources.jcr;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.explorer.resources.ModifiableResource;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;

/** A file stored in a node of type daltalia:resource. */
public class JCRResource extends JCRDaltaliaObject implements ModifiableResource
{
    /** @param node the node. */
    public JCRResource(Node node)
    {
        super(node);
    }

    @Override
    public UserIdentity getAuthor()
    {
        // Rebuilds the author from the two properties setData writes separately.
        return new UserIdentity(_getString("authorPopulation"), _getString("authorLogin"));
    }

    @Override
    public String getDCDescription()
    {
        return _getString("dc_description");
    }

    @Override
    public String[] getDCSubject()
    {
        return getStrings(getNode(), "dc_subject").toArray(new String[0]);
    }

    @Override
    public String getMimeType()
    {
        return _getString("mimeType");
    }

    @Override
    public long getLength()
    {
        // Length of the binary data property, read without opening its stream.
        return call(() -> getNode().getProperty("data").getLength());
    }

    @Override
    public InputStream getInputStream()
    {
        return call(() -> getNode().getProperty("data").getBinary().getStream());
    }

    @Override
    public Date getLastModified()
    {
        // Reads the time stamped by setData on each write.
        return call(() -> getNode().getProperty("lastModified").getDate().getTime());
    }

    @Override
    public void setData(InputStream data, String mimeType, UserIdentity author)
    {
        Node node = getNode();
        call(() ->
        {
            // The binary is built from the stream through the session's value factory, so the
            // repository reads the stream.
            node.setProperty("data", node.getSession().getValueFactory().createBinary(data));
            node.setProperty("mimeType", mimeType);
            // Refreshed to the current time on every data write.
            node.setProperty("lastModified", Calendar.getInstance());
            node.setProperty("authorPopulation", author.getPopulationId());
            return node.setProperty("authorLogin", author.getLogin());
        });
    }

    @Override
    public void setDCDescription(String description)
    {
        call(() -> getNode().setProperty("dc_description", description));
    }

    @Override
    public void setDCSubject(String[] tags)
    {
        call(() -> getNode().setProperty("dc_subject", tags));
    }
}
