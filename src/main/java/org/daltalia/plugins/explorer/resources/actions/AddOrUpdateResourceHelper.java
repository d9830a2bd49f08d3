/*
 * Writes one uploaded file into a repository folder, with the mode deciding what happens to the
 * name. Under ADD a taken name fails, under ADD_RENAME a free name is used, and under UPDATE the
 * file of that name is overwritten. Under ADD_UNZIP the upload is instead expanded as a zip into
 * subfolders. performResourceOperation settles the name, then either _unzip or a single _write
 * creates or reuses each file node and stamps it with data, type and the current user as author.
 * The folder is saved once at the end, and service must run before any write so the user provider
 * is set.
 */
package org.daltalia.plugins.explorer.resources.actions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.plugins.explorer.resources.ModifiableResource;
import org.daltalia.plugins.explorer.resources.ModifiableResourceCollection;
import org.daltalia.plugins.explorer.resources.Resource;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.servlet.multipart.Part;
import org.apache.commons.lang3.StringUtils;

/** Writes uploaded files into a folder. */
public class AddOrUpdateResourceHelper implements Serviceable
{
    /** Avalon ROLE */
    public static final String ROLE = AddOrUpdateResourceHelper.class.getName();

    /** How an upload is written. */
    public enum ResourceOperationMode
    {
        /** Add; fail if the name is taken. */
        ADD,
        /** Add under a free name. */
        ADD_RENAME,
        /** Expand a zip. */
        ADD_UNZIP,
        /** Replace the file of that name, or add it. */
        UPDATE
    }

    /** The result of an upload. */
    public static class ResourceOperationResult
    {
        private final List<Resource> _resources;
        private final String _errorMessage;

        /**
         * A null error message means success; failures carry an empty resource list.
         */
        private ResourceOperationResult(List<Resource> resources, String errorMessage)
        {
            _resources = resources;
            _errorMessage = errorMessage;
        }

        /** @return true if the upload succeeded. */
        public boolean isSuccess()
        {
            return _errorMessage == null;
        }

        /** @return the files written. */
        public List<Resource> getResources()
        {
            return _resources;
        }

        /** @return the error, or null on success. */
        public String getErrorMessage()
        {
            return _errorMessage;
        }
    }

    /** The provider of the current user. */
    protected CurrentUserProvider _currentUserProvider;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
    }

    /**
     * Writes an uploaded file into a folder.
     * @param part the uploaded file.
     * @param folder the folder.
     * @param mode how the file is written.
     * @return the result.
     */
    public ResourceOperationResult performResourceOperation(Part part, ModifiableResourceCollection folder, ResourceOperationMode mode)
    {
        String name = part.getUploadName();
        InputStream data = JCRDaltaliaObject.call(part::getInputStream);
        if (mode == ResourceOperationMode.ADD && folder.hasChild(name))
        {
            // Returns an error key without writing or saving anything in the folder.
            return new ResourceOperationResult(List.of(), "already-exist");
        }
        if (mode == ResourceOperationMode.ADD_RENAME)
        {
            // Only ADD_RENAME changes the name; UPDATE keeps it and relies on _write reusing an
            // existing node.
            name = ExplorerResourcesDAO._getFreeName(folder, name);
        }
        // Unzipping ignores the upload's own name and MIME type, while the other modes write
        // exactly one file with the part's type.
        List<Resource> resources = mode == ResourceOperationMode.ADD_UNZIP ? _unzip(data, folder) : List.of(_write(folder, name, data, part.getMimeType()));
        // A single save persists every node created or changed above, including all folders and
        // files of a zip.
        folder.saveChanges();
        return new ResourceOperationResult(resources, null);
    }

    private List<Resource> _unzip(InputStream data, ModifiableResourceCollection folder)
    {
        return JCRDaltaliaObject.call(() ->
        {
            List<Resource> resources = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(data))
            {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                {
                    // An entry "a/b/c.txt" splits into [a, b, c.txt]: the loop walks a and b as
                    // folders and c.txt is written into b. A directory entry "a/b/" splits into
                    // [a, b] because split drops trailing empty strings, so every part is treated
                    // as a folder.
                    String[] path = entry.getName().split("/");
                    ModifiableResourceCollection parent = folder;
                    for (int i = 0; i < (entry.isDirectory() ? path.length : path.length - 1); i++)
                    {
                        // An existing child folder is reused, otherwise a
                        // daltalia:resources-collection node is created, so repeated paths across
                        // entries share folders.
                        parent = parent.hasChild(path[i]) ? parent.getChild(path[i]) : parent.createChild(path[i], "daltalia:resources-collection");
                    }
                    if (!entry.isDirectory())
                    {
                        // readAllBytes reads only the current entry, buffering it in memory; the
                        // null MIME type makes _write guess from the file name.
                        resources.add(_write(parent, path[path.length - 1], new ByteArrayInputStream(zip.readAllBytes()), null));
                    }
                }
            }
            return resources;
        });
    }

    private Resource _write(ModifiableResourceCollection folder, String name, InputStream data, String mimeType)
    {
        // Reusing an existing child makes a same-named write overwrite the file instead of
        // failing.
        ModifiableResource file = folder.hasChild(name) ? folder.getChild(name) : folder.createChild(name, "daltalia:resource");
        // Uses the given MIME type unless null or empty, then a guess from the name's extension,
        // and finally application/octet-stream when no guess is found.
        String type = StringUtils.defaultIfEmpty(mimeType, Objects.toString(URLConnection.guessContentTypeFromName(name), "application/octet-stream"));
        file.setData(data, type, _currentUserProvider.getUser());
        return file;
    }
}
