package org.daltalia.intranet.documents;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.jcr.RepositoryException;

import org.daltalia.core.ui.Callable;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.intranet.documents.objects.IntranetResourceCollection;
import org.daltalia.intranet.project.ProjectManager;
import org.daltalia.intranet.project.objects.Project;
import org.daltalia.intranet.project.rights.ProjectRightHelper;
import org.daltalia.plugins.explorer.ExplorerNode;
import org.daltalia.plugins.explorer.resources.ModifiableResource;
import org.daltalia.plugins.explorer.resources.ModifiableResourceCollection;
import org.daltalia.plugins.explorer.resources.Resource;
import org.daltalia.plugins.explorer.resources.ResourceCollection;
import org.daltalia.plugins.explorer.resources.actions.AddOrUpdateResourceHelper;
import org.daltalia.plugins.explorer.resources.actions.ExplorerResourcesDAO;
import org.daltalia.plugins.explorer.resources.jcr.JCRResource;
import org.daltalia.plugins.explorer.resources.jcr.JCRResourcesCollection;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;
import org.daltalia.runtime.parameter.ParameterHelper;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.servlet.multipart.Part;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.IllegalClassException;
import org.apache.commons.lang3.StringUtils;

/**
 * This class provide utility and CRUD services to manage documents.
 */
public class DocumentManager extends ExplorerResourcesDAO
{
    /** Avalon ROLE */
    public static final String ROLE = DocumentManager.class.getName();
    
    /** Document module tag */
    public static final String DOCUMENT_MODULE_TAG = "WORKSPACES_MODULE_DOCUMENT";
    
    /** The 'folder' document type. */
    public static final String FOLDER = "folder";

    /** The 'file' document type. */
    public static final String FILE = "file";

    private static final String __INTRANET_DOCUMENTS_NODE_NAME = "documents";
    /**
     * Matching is case-sensitive and anchored at the end of the name, so "photo.png" counts as an
     * image candidate but "photo.PNG" and "photo.png.txt" do not.
     */
    private static final Pattern __IMAGE_FILE_PATTERN = Pattern.compile("\\.(jpg|jpeg|png|gif)$");
    
    /** The value that will be displayed when editing file tags. */
    public static final String FILE_TAGS = "file-tags";
    
    /** The project manager. */
    protected ProjectManager _projectManager;
    /** The project rights helper */
    protected ProjectRightHelper _projectRightHelper;
    /** The user manager. */
    protected UserManager _userManager;

    /** The helper object which perform the save operation. */
    protected AddOrUpdateResourceHelper _addOrUpdateResourceHelper;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The parent class is serviced first so that inherited members such as _resolver are set
        // before this class adds its own lookups.
        super.service(manager);
        
        _projectManager = (ProjectManager) manager.lookup(ProjectManager.ROLE);
        _projectRightHelper = (ProjectRightHelper) manager.lookup(ProjectRightHelper.ROLE);
        _userManager = (UserManager) manager.lookup(UserManager.ROLE);

        _addOrUpdateResourceHelper = (AddOrUpdateResourceHelper) manager.lookup(AddOrUpdateResourceHelper.ROLE);
    }
    
    /**
     * Returns the page the document module is linked to in the given project
     * @param project the project
     * @return the page with tag 'WORKSPACES_MODULE_DOCUMENT' or null if this page does not exist in the project
     */
    public Page getDocumentModulePage(Project project)
    {
        // Returns null when no page in the project carries DOCUMENT_MODULE_TAG.
        return _projectManager.getProjectPage(project, DOCUMENT_MODULE_TAG);
    }
    
    /**
     * Returns the root node used as the parent for all document of a project.
     * @param project The project.
     * @return The root node.
     */
    public ModifiableResourceCollection getOrCreateDocumentRoot(Project project)
    {
        try
        {
            ExplorerNode projectRootNode = project.getExplorerRootNode();

            // Documents are created under the project's explorer root, so that root must be
            // modifiable; otherwise this fails before anything is created.
            if (!(projectRootNode instanceof ModifiableResourceCollection))
            {
                throw new IllegalClassException(ModifiableResourceCollection.class, projectRootNode.getClass());
            }

            ModifiableResourceCollection projectRootNodeRc = (ModifiableResourceCollection) projectRootNode;
            return _getOrCreateObject(projectRootNodeRc, __INTRANET_DOCUMENTS_NODE_NAME, "daltalia:resources-collection");
        }
        catch (DaltaliaRepositoryException e)
        {
            // The wrapping adds context to the error message and keeps the original exception as
            // the cause.
            throw new DaltaliaRepositoryException("Error getting the documents root node.", e);
        }
    }

    /**
     * The result is cast to whatever type the caller expects. A newly created child is saved at
     * once, so later calls find it through hasChild instead of creating it again.
     */
    private <A extends DaltaliaObject> A _getOrCreateObject(ModifiableTraversableDaltaliaObject parent, String name, String type) throws DaltaliaRepositoryException
    {
        A object;
        if (parent.hasChild(name))
        {
            object = parent.getChild(name);
        }
        else
        {
            object = parent.createChild(name, type);
            parent.saveChanges();
        }

        return object;
    }

    /**
     * Get a list of all the data of document under the given parentId.
     * @param parentId The parent identifier.
     * @return A list of all the data of document under the given parentId.
     */
    @Callable
    public List<Map<String, Object>> getChildDocumentsData(String parentId)
    {
        return getChildDocumentsData(parentId, false, false);
    }

    /**
     * Get a list of all the data of document under the given parentId.
     * @param parentId The parent identifier.
     * @param excludeFolders If true, exclude the folder, only the files are returned.
     * @param excludeFiles If true, exclude the children files of each folder.
     * @return A list of all the data of document under the given parentId.
     */
    @Callable
    public List<Map<String, Object>> getChildDocumentsData(String parentId, boolean excludeFolders, boolean excludeFiles)
    {
        ResourceCollection document = _getRootIfNull(parentId);
        return getChildDocumentsData(document, excludeFolders, excludeFiles);
    }

    /**
     * Get a list of all the data of document under the given parentId.
     * @param document The document to get the children documents datas.
     * @return A list of all the data of document under the given parentId.
     */
    public List<Map<String, Object>> getChildDocumentsData(ResourceCollection document)
    {
        return getChildDocumentsData(document, false, false);
    }

    /**
     * Get a list of all the data of document under the given parentId.
     * @param document The parent document.
     * @param excludeFolders If true, exclude the folder, only the files are returned.
     * @param excludeFiles If true, exclude the children files of each folder.
     * @return A list of all the data of document under the given parentId.
     */
    public List<Map<String, Object>> getChildDocumentsData(ResourceCollection document, boolean excludeFolders, boolean excludeFiles)
    {
        // A null collection falls back to the project's documents root, which is created on first
        // use.
        ResourceCollection parent = _getRootIfNull(document);
        return parent.getChildren().stream()
                               .map(child -> _extractDocumentData(child, excludeFolders, excludeFiles))
                               .filter(Objects::nonNull)
                               .collect(Collectors.toList());
    }

    private ResourceCollection _getRootIfNull(ResourceCollection document)
    {
        // Getting parent.
        return document != null ? document : _getRootFromRequest();
    }

    private ResourceCollection _getRootIfNull(String documentId)
    {
        // Getting parent.
        return StringUtils.isNotEmpty(documentId) ? _resolver.resolveById(documentId) : _getRootFromRequest();
    }

    private ResourceCollection _getRootFromRequest()
    {
        // The fallback root depends on a "projectName" request attribute, so it works only while a
        // request carrying that attribute is being processed.
        Request request = ContextHelper.getRequest(_context);
        String projectName = (String) request.getAttribute("projectName");

        // Get document root
        Project project = _projectManager.getProject(projectName);
        return getOrCreateDocumentRoot(project);
    }
    
    /**
     * Is the current user allowed to see this folder ?
     * @param folder the folder
     * @return true if the current user is allowed to see this folder
     */
    protected boolean _canView(ResourceCollection folder)
    {
        return _projectRightHelper.hasReadAccess(folder);
    }
    
    /**
     * Is the current user allowed to see this document ?
     * @param file the file
     * @return true if the current user is allowed to see this file
     */
    protected boolean _canView(Resource file)
    {
        // A file has no rights of its own here; it is visible exactly when its parent folder is
        // readable.
        return _projectRightHelper.hasReadAccess(file.getParent());
    }

    /**
     * Extract document data.
     * @param id The identifier of the document.
     * @return document data.
     */
    @Callable
    public Map<String, Object> getDocumentData(String id)
    {
        Map<String, Object> data = _extractDocumentData(_resolver.resolveById(id), false, false);
        // An unknown, hidden or unsupported document gives an empty map rather than null.
        return data != null ? data : new HashMap<>();
    }

    /**
     * Extract document data from a document.
     * @param document The document.
     * @param excludeFolders If true, exclude the folder, only the files are returned.
     * @param excludeFiles If true, exclude the children files of each folder.
     * @return The data of the document or null, if document is not manageable.
     */
    protected Map<String, Object> _extractDocumentData(DaltaliaObject document, boolean excludeFolders, boolean excludeFiles)
    {
        // Document can be a file or a folder (check right before)
        if (!excludeFiles && document instanceof Resource)
        {
            Resource file = (Resource) document;
            if (_canView(file))
            {
                return _extractFileData(file);
            }
        }
        else if (!excludeFolders && document instanceof ResourceCollection)
        {
            ResourceCollection folder = (ResourceCollection) document;
            if (_canView(folder))
            {
                return _extractFolderData(folder, excludeFiles);
            }
        }
        // We can't manage this document or undisplayable.
        
        return null;
    }

    /**
     * Extract folder data.
     * @param folder The folder to extract data.
     * @param excludeFiles If true, exclude the children files of each folder.
     * @return The extracted folder data.
     */
    protected Map<String, Object> _extractFolderData(ResourceCollection folder, boolean excludeFiles)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("id", folder.getId());
        data.put("name", folder.getName());
        data.put("type", FOLDER);

        data.put("description", folder.getName());
        // With excludeFiles=true only visible subfolders count, so a folder that holds only files
        // reports false.
        data.put("hasChildDocuments", _hasChildDocuments(folder, excludeFiles));
        
        if (folder instanceof IntranetResourceCollection) 
        {
            IntranetResourceCollection irc = (IntranetResourceCollection) folder;
            data.put("description", StringUtils.defaultString(irc.getDescription()));
        }

        return data;
    }
    
    /**
     * Checks if the given folder contains documents folders or files according to the arg excludeFile
     * @param folder the folder to test
     * @param excludeFiles true if we ignore files existence, false otherwise
     * @return true if the folder contains at least one document, false otherwise
     */
    protected boolean _hasChildDocuments(ResourceCollection folder, boolean excludeFiles)
    {
        // contains at least one visible folder or file ?
        for (DaltaliaObject child : folder.getChildren())
        {
            // Since && binds tighter than ||, a visible subfolder always counts, while a file
            // counts only if files are not excluded and it is visible.
            if (child instanceof ResourceCollection && _canView((ResourceCollection) child)
                    || !excludeFiles && child instanceof Resource && _canView((Resource) child)) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Extract file data.
     * @param file the file to extract data.
     * @return The extracted file data.
     */
    protected Map<String, Object> _extractFileData(Resource file)
    {
        Map<String, Object> data = new HashMap<>();

        UserIdentity userIdentity = file.getAuthor();
        // When no user matches the author's population and login, the login itself is shown as the
        // contributor.
        User user = _userManager.getUser(userIdentity.getPopulationId(), userIdentity.getLogin());
        String name = user == null ? userIdentity.getLogin() : user.getFullName();

        data.put("id", file.getId());
        data.put("name", file.getName());
        data.put("type", FILE);
        // Only ModifiableResource instances are reported as modifiable.
        data.put("modifiable", file instanceof ModifiableResource);

        data.put("description", file.getDCDescription());
        data.put("tags", file.getDCSubject());
        data.put("mimetype", file.getMimeType());
        // The length is sent as a string, not a number.
        data.put("length", String.valueOf(file.getLength()));
        data.putAll(_extractFileImageData(file));
        data.put("lastContributor", name);
        data.put("lastModified", ParameterHelper.valueToString(file.getLastModified()));
        
        return data;
    }

    /**
     * Extract file image data.
     * @param file The file to extract data.
     * @return The extracted file image data.
     */
    protected Map<String, Object> _extractFileImageData(Resource file)
    {
        Map<String, Object> imageData = new HashMap<>();
        // The name only makes the file a candidate; it is reported as an image only if the content
        // also decodes below.
        boolean isImage = __IMAGE_FILE_PATTERN.matcher(file.getName()).find();

        if (isImage)
        {
            try (InputStream is = file.getInputStream())
            {
                BufferedImage image = ImageIO.read(is);
                // ImageIO.read returns null when no installed reader accepts the stream, so a
                // wrongly named file ends up with image=false and no dimensions.
                if (image != null)
                {
                    imageData.put("imgWidth", image.getWidth());
                    imageData.put("imgHeight", image.getHeight());
                }
                else
                {
                    isImage = false;
                }
            }
            catch (IOException e)
            {
                // A read failure is logged and the file is reported as a non-image, so one
                // unreadable file does not break a whole listing.
                getLogger().error("unable to read image for file {}", file.getName());
                isImage = false;
            }
        }

        imageData.put("image", isImage);
        return imageData;
    }

    /**
     * Add a new folder.
     * @param parentId The parent's unique identifier.
     * @param inputName new and editable name of the folder
     * @param description The folder's description.
     * @param renameIfExists if true, rename the folder with exists before adding
     * @return A map containing the data of the created folder.
     * @throws IllegalAccessException if not fitting conditions of name
     */
    @Callable
    public Map<String, Object> addFolder(String parentId, String inputName, String description, Boolean renameIfExists) throws IllegalAccessException
    {
        ResourceCollection document = _getRootIfNull(parentId);

        if (!(document instanceof ModifiableResourceCollection))
        {
            // New folders can only be added under a modifiable collection, so this fails before
            // any error list is built.
            throw new IllegalClassException(ModifiableResourceCollection.class, document.getClass());
        }
        
        List<String> errors = new LinkedList<>();
        
        ResourceCollection collection = super.addResourceCollection((ModifiableResourceCollection) document, inputName, renameIfExists, errors);
        
        Map<String, Object> result = new HashMap<>();
        
        // Only the first error is reported. Folder data is still added below if a collection was
        // returned.
        if (!errors.isEmpty())
        {
            result.put("message", errors.get(0));
        }
        
        // add description
        if (collection != null)
        {
            // The description is stored only for IntranetResourceCollection; other collection
            // types are created without one.
            if (collection instanceof IntranetResourceCollection) 
            {
                IntranetResourceCollection irc = (IntranetResourceCollection) collection; 
                irc.setDescription(description);
                irc.saveChanges();
            }
            // The folder is described with files excluded, so hasChildDocuments reflects
            // subfolders only.
            result.putAll(this._extractFolderData(collection, true));    
        }
       
        return result;
    }

    /**
     * Edit an existing folder.
     * @param id The folder's unique identifier.
     * @param inputName The folder's new name.
     * @param description The folder's new description.
     * @return A map containing the data of the edited folder.
     * @throws IllegalAccessException folder cannot be renamed
     */
    @Callable
    public Map<String, Object> editFolder(String id, String inputName, String description) throws IllegalAccessException
    {    
        JCRResourcesCollection folder = _resolver.resolveById(id);
        List<String> errors = new LinkedList<>();
        JCRResourcesCollection newFolder = null;
        
        try
        {
            newFolder = super.renameObject(folder, inputName, errors);
        }
        catch (RepositoryException e)
        {
            getLogger().error("Repository exception during folder edition.", e);
            // This code is returned as the message when the repository fails during the rename.
            errors.add("repository");
        }

        Map<String, Object> result = new HashMap<>();

        if (!errors.isEmpty())
        {
            String error = errors.get(0);
            // An "already-exist" rename result is not reported to the caller; the folder keeps its
            // old name and its description is still updated.
            if (!"already-exist".equals(error))
            {
                result.put("message", error);
            }
            else
            {
                // If error == "already-exist", keep editing the original folder.
                newFolder = folder;
            }
        }
        
        // add description
        if (newFolder != null)
        {
            if (newFolder instanceof IntranetResourceCollection) 
            {
                IntranetResourceCollection irc = (IntranetResourceCollection) newFolder; 
                irc.setDescription(description);
                irc.saveChanges();
            }
            result.putAll(this._extractFolderData(newFolder, true));
        }

        return result;
    }

    /**
     * Delete an existing folder.
     * @param id The identifier of the folder to delete.
     * @return A map containing the deletion result.
     * @throws IllegalAccessException Document not deletable
     */
    @Callable
    public Map<String, Object> deleteFolder(String id) throws IllegalAccessException
    {    
        ModifiableResourceCollection folder = _resolver.resolveById(id);
        List<String> errors = new LinkedList<>();

        // The returned parent id is passed to the caller only when it is non-empty.
        String parentId = super.deleteObject(folder, errors);

        Map<String, Object> result = new HashMap<>();

        if (!errors.isEmpty())
        {
            result.put("message", errors.get(0));
        }

        if (StringUtils.isNotEmpty(parentId))
        {
            result.put("parentId", parentId);
        }
        
        return result;
    }

    /**
     * Add a new file (and its metadata).
     * @param part The multipart containing the file and writable metadatas.
     * @param parentId The parent's unique identifier.
     * @param unarchive true to unzip the archive
     * @param allowRename true to rename the file if it already exist
     * @param allowUpdate true to update the file if it already exist
     * @return A map containing the data of the added file.
     * @throws IllegalAccessException if not fitting conditions of name
     */
    @Callable
    public Map<String, Object> addFile(Part part, String parentId, boolean unarchive, boolean allowRename, boolean allowUpdate) throws IllegalAccessException
    {
        ResourceCollection folder = _getRootIfNull(parentId);

        if (!(folder instanceof ModifiableResourceCollection))
        {
            // Files can only be added to a modifiable collection, so this fails before the helper
            // is called.
            throw new IllegalClassException(ModifiableResourceCollection.class, folder.getClass());
        }
        ModifiableResourceCollection modifiableFolder = (ModifiableResourceCollection) folder;

        AddOrUpdateResourceHelper.ResourceOperationMode mode = AddOrUpdateResourceHelper.ResourceOperationMode.ADD;
        // The flags are checked in a fixed order: unarchive, then rename, then update. For
        // example, unarchive=true with allowUpdate=true gives ADD_UNZIP, and all three false gives
        // plain ADD.
        if (unarchive)
        {
            mode = AddOrUpdateResourceHelper.ResourceOperationMode.ADD_UNZIP;
        }
        else if (allowRename)
        {
            mode = AddOrUpdateResourceHelper.ResourceOperationMode.ADD_RENAME;
        }
        else if (allowUpdate)
        {
            mode = AddOrUpdateResourceHelper.ResourceOperationMode.UPDATE;
        }

        AddOrUpdateResourceHelper.ResourceOperationResult operationResult = _addOrUpdateResourceHelper.performResourceOperation(part, modifiableFolder, mode);

        Map<String, Object> result = new HashMap<>();

        if (operationResult.isSuccess())
        {
            // Only resources whose direct parent is the target folder are returned, so any
            // resource the operation places in another collection, such as a subfolder created
            // while unzipping, is left out of the result.
            List<Map<String, Object>> resourceData = operationResult.getResources()
                                                                    .stream()
                                                                    .filter(r -> r.getParent().equals(folder))
                                                                    .map(this::_extractFileData)
                                                                    .collect(Collectors.toList());

            result.put("resources", resourceData);
        }
        else
        {
            result.put("message", operationResult.getErrorMessage());
        }

        return result;
    }

    /**
     * Edit an existing file's metadata.
     * @param id The file's unique identifier.
     * @param inputName The file's new name.
     * @param description The file's new description.
     * @param tags The file's new tags.
     * @return A map containing the data of the edited file.
     * @throws IllegalAccessException file cannot be renamed
     */
    @Callable
    public Map<String, Object> editFile(String id, String inputName, String description, Collection<String> tags) throws IllegalAccessException
    {    
        JCRResource file = _resolver.resolveById(id);
        List<String> errors = new LinkedList<>();
        JCRResource renamedFile = null;
        
        // A null or empty name, or the current name, skips renaming, so a metadata-only edit never
        // calls renameResource.
        if (StringUtils.isNotEmpty(inputName) && !StringUtils.equals(file.getName(), inputName))
        {
            try
            {
                renamedFile = super.renameResource(file, inputName, errors);
                // When the rename reports errors, the metadata below is still written, but to the
                // file under its old name.
                if (errors.isEmpty())
                {
                    file = renamedFile;
                }
            }
            catch (RepositoryException e)
            {
                getLogger().error("Repository exception during folder edition.", e);
                errors.add("repository-rename");
            }
        }
        
        Map<String, Object> result = new HashMap<>();
        List<String> fileTags = _sanitizeFileTags(tags);
        
        Map<String, Object> editValues = new HashMap<>();
        // An empty description is stored as null, which clears it rather than storing "".
        editValues.put("dc_description", StringUtils.defaultIfEmpty(description, null));
        editValues.put("dc_subject", fileTags);
        
        try
        {
            super.setDCMetadata(file, editValues);
            // Tags are registered with the project before the file is saved. If setDCMetadata
            // throws, neither step runs.
            _projectManager.addTags(fileTags);
            file.saveChanges();
        }
        catch (DaltaliaRepositoryException e)
        {
            getLogger().error("Repository exception during folder edition.", e);
            errors.add("repository-edit");
        }

        // Any error, including a failed rename, returns only the first message and no file data,
        // even if the metadata was saved.
        if (!errors.isEmpty())
        {
            result.put("message", errors.get(0));
        }
        else
        {
            result.putAll(_extractFileData(file));
        }
        
        return result;
    }

    /**
     * Tags are lowercased with the default locale and deduplicated in first-seen order. For
     * example, ["Report", "report", "Draft"] becomes ["report", "draft"]. A null or empty input
     * gives an empty list, which clears the subject.
     */
    private List<String> _sanitizeFileTags(Collection<String> tags) throws DaltaliaRepositoryException
    {
        if (CollectionUtils.isEmpty(tags))
        {
            return Collections.emptyList();
        }
        
        return tags.stream()
                .map(String::toLowerCase)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Delete an existing file.
     * @param id The identifier of the file to delete.
     * @return A map containing the deletion result.
     * @throws IllegalAccessException document not deletable
     */
    @Callable
    public Map<String, Object> deleteFile(String id) throws IllegalAccessException
    {    
        ModifiableResource file = _resolver.resolveById(id);
        List<String> errors = new LinkedList<>();

        // Unlike deleteFolder, the parent id returned by deleteObject is not passed on.
        super.deleteObject(file, errors);

        Map<String, Object> result = new HashMap<>();
        if (!errors.isEmpty())
        {
            result.put("message", errors.get(0));
        }

        return result;
    }
    
    /**
     * Check if a resource already exists in the parent resourceCollection.
     * @param parentId the id of the parent folder. {@code null} value means parent folder == document root.
     * @param name the name of the resource to check
     * @return {@code true} if a resource already exists, {@code false} otherwise
     */
    @Callable
    public boolean isResourceExist(String parentId, String name)
    {
        // A null or empty parentId checks the document root of the current project.
        ResourceCollection folder = _getRootIfNull(parentId);
        return super.isResourceExist(folder, name);
    }
}
