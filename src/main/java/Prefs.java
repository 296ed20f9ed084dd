import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * Phone-side storage: the folders and files of attachments (JSR-75 file:/// URLs on the first
 * file-system root), the thumbnail cache, the free-space quota and the remembered login.
 */
public final class Prefs {
    /**
     * The folder of cached thumbnails, e.g. "file:///c/.scfcache/"; "" when no root is listed
     */
    public static String cacheDir;

    private static String savedUser = "";
    private static String savedPassword = "";

    static {
        try {
            cacheDir = rootUrl() + ".scfcache/";
        } catch (Exception e) {
            cacheDir = "";
        }
    }

    /**
     * Gets the URL of the first file-system root
     * @return URL such as "file:///c/"
     */
    private static String rootUrl() {
        Enumeration roots = FileSystemRegistry.listRoots();
        return "file:///" + roots.nextElement();
    }

    /**
     * Gets the type code of a file from its extension, ignoring case
     * @param fileName file name
     * @return 1 image, 2 video, 3 audio, 0 other
     */
    public static int typeCodeOf(String fileName) {
        if (fileName == null) {
            return 0;
        }
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp")) {
            return 1;
        }
        if (ext.equals("3gp") || ext.equals("mp4") || ext.equals("avi") || ext.equals("mpg")) {
            return 2;
        }
        if (ext.equals("mp3") || ext.equals("amr") || ext.equals("wav") || ext.equals("aac")
                || ext.equals("mid")) {
            return 3;
        }
        return 0;
    }

    /**
     * Gets the folder for a file of the type of fileName on the first root
     * @param fileName file name
     * @return folder URL ending in '/', e.g. "file:///c/images/", or null when no root is listed
     */
    public static String folderFor(String fileName) {
        String folder;
        switch (typeCodeOf(fileName)) {
            case 1:
                folder = "images/";
                break;
            case 2:
                folder = "videos/";
                break;
            case 3:
                folder = "sounds/";
                break;
            default:
                folder = "other/";
        }
        try {
            return rootUrl() + folder;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a file for reading and writing, making its folder and the file when missing
     * @param folder folder URL ending in '/'
     * @param baseName file name in the folder
     * @return open connection, which the caller closes
     * @throws IOException when the folder or file can't be made or opened
     */
    public static FileConnection openFile(String folder, String baseName) throws IOException {
        if (folder == null) {
            throw new IOException("No folder");
        }
        makeFolder(folder);
        FileConnection file = (FileConnection) Connector.open(folder + baseName, Connector.READ_WRITE);
        try {
            if (!file.exists()) {
                file.create();
            }
        } catch (IOException e) {
            file.close();
            throw e;
        }
        return file;
    }

    /**
     * Makes a folder unless it exists
     * @param folder folder URL ending in '/'
     * @throws IOException when it can't be made
     */
    private static void makeFolder(String folder) throws IOException {
        FileConnection dir = (FileConnection) Connector.open(folder, Connector.READ_WRITE);
        try {
            if (!dir.exists()) {
                dir.mkdir();
            }
        } finally {
            dir.close();
        }
    }

    /**
     * Looks if a file exists
     * @param url file URL
     * @return true if it exists, false also on error
     */
    public static boolean fileExists(String url) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(url, Connector.READ);
            return file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            close(file);
        }
    }

    /**
     * Gets the size of a file
     * @param url file URL
     * @return size in bytes, -1 when there is no such file or on error
     */
    public static long sizeOf(String url) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(url, Connector.READ);
            if (file.exists() && !file.isDirectory()) {
                return file.fileSize();
            }
        } catch (Exception e) {
        } finally {
            close(file);
        }
        return -1;
    }

    /**
     * Deletes a file; a missing file is left as it is
     * @param url file URL
     * @throws IOException when the file exists but can't be deleted
     */
    public static void deleteFile(String url) throws IOException {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            if (file.exists()) {
                file.delete();
            }
        } finally {
            file.close();
        }
    }

    /**
     * Renames a downloaded file from its base name to its own name, or to a free name such as
     * "name(1).ext" when that is taken
     * @param folder folder URL ending in '/'
     * @param baseName name the file was saved under
     * @param fileName name the file should have
     * @return the new name, or null when the file is missing or can't be renamed
     */
    public static String findRenamed(String folder, String baseName, String fileName) {
        FileConnection file = null;
        try {
            if (baseName.equals(fileName)) {
                return fileExists(folder + fileName) ? fileName : null;
            }
            String name = freeName(folder, fileName);
            file = (FileConnection) Connector.open(folder + baseName, Connector.READ_WRITE);
            if (name == null || !file.exists()) {
                return null;
            }
            file.rename(name);
            return name;
        } catch (Exception e) {
            return null;
        } finally {
            close(file);
        }
    }

    /**
     * Finds a name not yet taken in a folder: the name itself, else "name(1).ext", "name(2).ext"...
     * @param folder folder URL ending in '/'
     * @param fileName wanted name
     * @return free name, or null when none of the first 100 is free
     */
    private static String freeName(String folder, String fileName) {
        if (!fileExists(folder + fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            dot = fileName.length();
        }
        String stem = fileName.substring(0, dot);
        String ext = fileName.substring(dot);
        for (int i = 1; i < 100; i++) {
            String name = stem + "(" + i + ")" + ext;
            if (!fileExists(folder + name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Writes an image to a free name in a folder, making the folder when missing
     * @param dir folder URL ending in '/'
     * @param name wanted file name
     * @param data image bytes
     * @return name of the written file in dir, or null on failure
     */
    public static String saveCachedImage(String dir, String name, byte[] data) {
        FileConnection file = null;
        OutputStream out = null;
        try {
            makeFolder(dir);
            String cachedName = freeName(dir, name);
            if (cachedName == null) {
                return null;
            }
            file = (FileConnection) Connector.open(dir + cachedName, Connector.READ_WRITE);
            file.create();
            out = file.openOutputStream();
            out.write(data);
            out.close();
            out = null;
            return cachedName;
        } catch (Exception e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            close(file);
        }
    }

    /**
     * Loads an image from a resource path such as "/splash.png" or from a file URL
     * @param path resource path starting with '/' or "file:" URL
     * @return image, or null on failure
     */
    public static Image loadImage(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/")) {
            try {
                return Image.createImage(path);
            } catch (Exception e) {
                return null;
            }
        }
        if (!path.startsWith("file:")) {
            return null;
        }
        FileConnection file = null;
        InputStream in = null;
        try {
            file = (FileConnection) Connector.open(path, Connector.READ);
            byte[] data = new byte[(int) file.fileSize()];
            in = file.openInputStream();
            int len = 0;
            int n;
            while (len < data.length && (n = in.read(data, len, data.length - len)) > 0) {
                len += n;
            }
            return Image.createImage(data, 0, len);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            close(file);
        }
    }

    /**
     * Gets how many bytes queued downloads may take: the free space of the first root
     * @return free bytes, 0 on failure
     */
    public static long getQuota() {
        FileConnection root = null;
        try {
            root = (FileConnection) Connector.open(rootUrl(), Connector.READ);
            long free = root.availableSize();
            return free > 0 ? free : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            close(root);
        }
    }

    /**
     * Closes a connection, ignoring null and errors
     * @param file connection or null
     */
    static void close(FileConnection file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Looks if the login is remembered
     * @return true when SCFMidlet.rememberMode is 1
     */
    public static boolean hasSavedCredentials() {
        return SCFMidlet.rememberMode == 1;
    }

    /**
     * Gets the remembered username
     * @return username, "" when none
     */
    public static String getSavedUser() {
        return savedUser;
    }

    /**
     * Sets the remembered username
     * @param user username; null is kept as ""
     */
    public static void setSavedUser(String user) {
        savedUser = user != null ? user : "";
    }

    /**
     * Gets the remembered password
     * @return password, "" when none
     */
    public static String getSavedPassword() {
        return savedPassword;
    }

    /**
     * Sets the remembered password
     * @param password password; null is kept as ""
     */
    public static void setSavedPassword(String password) {
        savedPassword = password != null ? password : "";
    }
}
