/*
 * Runs DocumentManager against an in-memory repository that DocumentsExample.start seeds once;
 * every test shares one project, one request and one documents root. A null folder identifier
 * means the documents root, and each test works under its own folder name so the tests pass in any
 * order. The helpers reduce the manager's answers to maps: _upload unwraps a single uploaded
 * resource, and _list keys a folder's entries by name. The current user is read from the request
 * attribute on each call, so changing that attribute switches the user for every component.
 */
package org.daltalia.intranet.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.intranet.project.objects.Project;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.background.BackgroundRequest;
import org.apache.cocoon.servlet.multipart.PartInMemory;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of {@link DocumentManager}, joined as {@link DocumentsExample} joins them. */
public class DocumentManagerTest
{
    /**
     * Shared with CurrentUserProvider through the context, so testReadRights can swap
     * 'currentUser' on it.
     */
    private static final Request __REQUEST = new BackgroundRequest(null, "", "", "");
    private static DocumentManager _documents;
    private static Project _project;

    /** Joins the components. @throws Exception on failure */
    @BeforeClass
    public static void setUp() throws Exception
    {
        __REQUEST.setAttribute("projectName", DocumentsExample.PROJECT);
        __REQUEST.setAttribute("currentUser", DocumentsExample.MEMBER);
        _documents = (DocumentManager) DocumentsExample.start(__REQUEST).lookup(DocumentManager.ROLE);
        _project = _documents._projectManager.getProject(DocumentsExample.PROJECT);
    }

    private static String _folder(String parentId, String name) throws Exception
    {
        // The call passes an empty description and no renaming, and keeps only the new folder's
        // identifier.
        return (String) _documents.addFolder(parentId, name, "", false).get("id");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> _upload(String folderId, String name, byte[] content, boolean... modes) throws Exception
    {
        // Missing modes count as false; the positions are unzip, rename and update, so (false,
        // true) means a renaming add.
        var result = _documents.addFile(new PartInMemory(Map.of("filename", name), content), folderId,
                modes.length > 0 && modes[0], modes.length > 1 && modes[1], modes.length > 2 && modes[2]);
        var resources = (List<Map<String, Object>>) result.get("resources");
        // An error answer has no 'resources' list and is returned whole, so its 'message' can be
        // read; one resource is unwrapped, and any other count gives an empty map.
        return resources == null ? result : resources.size() == 1 ? resources.get(0) : Map.of();
    }

    private static Map<Object, Map<String, Object>> _list(String folderId, boolean... excludeFiles)
    {
        // Passing any flag at all leaves files out. Collectors.toMap throws IllegalStateException
        // if two entries share a name.
        return _documents.getChildDocumentsData(folderId, false, excludeFiles.length > 0).stream().collect(Collectors.toMap(data -> data.get("name"), data -> data));
    }

    /** The documents root is made once, under the explorer root. */
    @Test
    public void testDocumentRoot()
    {
        var root = _documents.getOrCreateDocumentRoot(_project);
        // Equality compares node identifiers, so this checks that the root's parent is the same
        // node as the explorer root.
        assertEquals(_project.getExplorerRootNode(), root.getParent());
        assertEquals(root, _documents.getOrCreateDocumentRoot(_project));
    }

    /** Adds a folder. */
    @Test
    public void testAddFolder() throws Exception
    {
        _documents.addFolder(null, "reports", "Yearly", false);
        assertEquals("Yearly", _list(null).get("reports").get("description"));
        assertEquals("already-exist", _documents.addFolder(null, "reports", "", false).get("message"));
        // With renaming on, a taken name yields a different free name instead of an error.
        assertNotEquals("reports", _documents.addFolder(null, "reports", "", true).get("name"));
    }

    /** Edits a folder; a name that is a path is refused. */
    @Test
    public void testEditFolder() throws Exception
    {
        String id = _folder(null, "drafts");
        assertEquals(List.of(id, "Old"), List.of(_documents.editFolder(id, "final", "Old").get("id"), _list(null).get("final").get("description")));
        // Renaming onto the taken name 'final' keeps the old name, but the description is still
        // stored and no message comes back.
        var kept = _documents.editFolder(_folder(null, "drafts"), "final", "Kept");
        assertEquals(List.of("drafts", "Kept", false), List.of(kept.get("name"), kept.get("description"), kept.containsKey("message")));
        // A name holding '/' is refused by checkName with a RepositoryException, which the test
        // expects to come back as the message 'repository'.
        assertEquals("repository", _documents.editFolder(id, "drafts/final", "").get("message"));
    }

    /** Deletes a folder. */
    @Test
    public void testDeleteFolder() throws Exception
    {
        String parentId = _folder(null, "archive");
        assertEquals(parentId, _documents.deleteFolder(_folder(parentId, "old")).get("parentId"));
        assertEquals(Set.of(), _list(parentId).keySet());
    }

    /** The root and a folder, with folders or files left out; hasChildDocuments. */
    @Test
    public void testListing() throws Exception
    {
        String id = _folder(null, "listing");
        _folder(id, "empty");
        _upload(_folder(id, "full"), "in.txt", new byte[1]);
        _upload(id, "note.txt", new byte[1]);
        assertEquals(id, _list(null).get("listing").get("id"));
        // With the second flag set, folders are left out, so the only entry is note.txt.
        assertEquals("note.txt", _documents.getChildDocumentsData(id, true, false).get(0).get("name"));
        assertEquals(Set.of("empty", "full"), _list(id, true).keySet());
        // 'full' reports child documents only while files are counted; with files left out it has
        // no child folders, so it reports false.
        assertEquals(List.of(true, false, false), List.of(_list(id).get("full").get("hasChildDocuments"),
                _list(id).get("empty").get("hasChildDocuments"), _list(id, true).get("full").get("hasChildDocuments")));
    }

    /** Finds a name. */
    @Test
    public void testIsResourceExist() throws Exception
    {
        _upload(_folder(null, "exist"), "here.txt", new byte[1]);
        // Only direct children count: here.txt lies inside 'exist', not in the root.
        assertEquals(List.of(true, false), List.of(_documents.isResourceExist((String) null, "exist"), _documents.isResourceExist((String) null, "here.txt")));
    }

    /** An image's data; a text file is no image. */
    @Test
    public void testFileData() throws Exception
    {
        String folderId = _folder(null, "images");
        var png = new ByteArrayOutputStream();
        // A blank 4 by 3 image, so the expected width is 4 and the expected height is 3.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        var data = _documents.getDocumentData((String) _upload(folderId, "a.png", png.toByteArray()).get("id"));
        // The length comes back as a string of the byte count, and the contributor as the member's
        // full name from the user directory.
        assertEquals(List.of(true, 4, 3, "image/png", "" + png.size(), "John Doe"), List.of(data.get("image"), data.get("imgWidth"),
                data.get("imgHeight"), data.get("mimetype"), data.get("length"), data.get("lastContributor")));
        // Instant.parse throws if the date is not ISO-8601, so this line asserts the format by
        // itself.
        Instant.parse((String) data.get("lastModified"));
        assertEquals(false, _upload(folderId, "a.txt", new byte[1]).get("image"));
    }

    /** ADD, ADD_RENAME and UPDATE over a taken name. */
    @Test
    public void testUploadModes() throws Exception
    {
        String folderId = _folder(null, "modes");
        String id = (String) _upload(folderId, "plan.txt", new byte[1]).get("id");
        assertEquals("already-exist", _upload(folderId, "plan.txt", new byte[1]).get("message"));
        assertNotEquals("plan.txt", _upload(folderId, "plan.txt", new byte[1], false, true).get("name"));
        var updated = _upload(folderId, "plan.txt", new byte[2], false, false, true);
        // An update keeps the file's identifier and replaces its content (2 bytes). The folder
        // then holds 2 files: the original and the renamed copy.
        assertEquals(List.of(id, "2", 2), List.of(updated.get("id"), updated.get("length"), _list(folderId).size()));
    }

    /** Expands a zip, answering only the files put in the folder itself. */
    @Test
    public void testUnzip() throws Exception
    {
        String folderId = _folder(null, "unzip");
        var zip = new ByteArrayOutputStream();
        try (var out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("a.txt"));
            // The entries have no content; closing the stream before toByteArray writes the zip's
            // central directory.
            out.putNextEntry(new ZipEntry("sub/b.txt"));
        }
        // sub/b.txt goes into a new subfolder, so only a.txt is answered and _upload unwraps it.
        assertEquals("a.txt", _upload(folderId, "pack.zip", zip.toByteArray(), true).get("name"));
        assertEquals(Set.of("a.txt", "sub"), _list(folderId).keySet());
        assertEquals(Set.of("b.txt"), _list((String) _list(folderId).get("sub").get("id")).keySet());
    }

    /** Edits a file. */
    @Test
    public void testEditFile() throws Exception
    {
        String folderId = _folder(null, "edit");
        String id = (String) _upload(folderId, "memo.txt", new byte[1]).get("id");
        _upload(folderId, "other.txt", new byte[1]);
        var edited = _documents.editFile(id, "memo2.txt", "Memo", List.of("Red", "red", "Blue"));
        // Tags are lowercased and duplicates dropped in first-seen order: Red, red, Blue become
        // red, blue.
        assertEquals(List.of("memo2.txt", "Memo", List.of("red", "blue")), List.of(edited.get("name"), edited.get("description"), List.of((String[]) edited.get("tags"))));
        // The known tags kept in /tags are sorted, so they read blue, red.
        assertEquals(List.of("blue", "red"), JCRDaltaliaObject.getStrings(_project.getNode().getSession().getNode("/tags"), "tags"));
        assertEquals("already-exist", _documents.editFile(id, "other.txt", "", null).get("message"));
    }

    /** Deletes a file. */
    @Test
    public void testDeleteFile() throws Exception
    {
        String folderId = _folder(null, "delete");
        _documents.deleteFile((String) _upload(folderId, "gone.txt", new byte[1]).get("id"));
        assertEquals(Set.of(), _list(folderId).keySet());
    }

    /** A non-member sees nothing; an author unknown to the user directory shows as a login. */
    @Test
    public void testReadRights() throws Exception
    {
        // 'stranger' is not in the project's members, so hasReadAccess fails for every node; the
        // upload itself still goes through.
        __REQUEST.setAttribute("currentUser", new UserIdentity("daltalia", "stranger"));
        String id = (String) _upload(null, "secret.txt", new byte[1]).get("id");
        var hidden = List.of(_documents.getChildDocumentsData((String) null), _documents.getDocumentData(id));
        // The member is restored before asserting, so a failed assertion cannot leave later tests
        // running as the stranger.
        __REQUEST.setAttribute("currentUser", DocumentsExample.MEMBER);
        // The stranger is unknown to the user directory, so the contributor shows as the bare
        // login.
        assertEquals(List.of(List.of(), Map.of(), "stranger"), List.of(hidden.get(0), hidden.get(1), _documents.getDocumentData(id).get("lastContributor")));
    }

    /** The page tagged for the documents module; none for another tag. */
    @Test
    public void testDocumentModulePage()
    {
        // DocumentsExample.start tags 'documents-page' with DOCUMENT_MODULE_TAG; no page carries
        // 'OTHER'.
        assertEquals("documents-page", _documents.getDocumentModulePage(_project).getName());
        assertNull(_documents._projectManager.getProjectPage(_project, "OTHER"));
    }
}
