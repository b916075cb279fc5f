/*
 * Maps file names to content types, content types back to extensions, and content types to integer
 * icon categories. Extension mappings added through updateMap sit in an insertion-ordered map.
 * That map is checked before the platform's default FileNameMap, so custom entries win for
 * file-name lookups, while reverse lookups use only the custom entries. The icon table is filled
 * once in the constructor and not changed afterwards.
 */
package zalderex.transfer.client.http;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class CustomFileNameMap implements FileNameMap {
    /**
     * Platform map captured once at construction and used as the fallback in getContentTypeFor.
     */
    private FileNameMap filenamemap = null;
    /**
     * Keyed by lower-cased extension text exactly as given to updateMap, valued by content type;
     * insertion order decides which extension getExtensionFor returns when several share a type.
     */
    private LinkedHashMap<String,String> custommap = null;
    /**
     * Keys are all lower-case content types, which is why getIconFor lower-cases its argument
     * before looking up.
     */
    private LinkedHashMap<String,Integer> iconmap = null;

    /**
     * Returned by getIconFor for a null or unlisted content type.
     */
    public static final int FILENONE = -1;
    public static final int FILEIMAGE = 1;
    public static final int FILEAUDIO = 2;
    public static final int FILEVIDEO = 3;
    public static final int FILEDOC = 4;
    public static final int FILEPDF = 5;
    public static final int FILEPPT = 6;
    public static final int FILEEXCEL = 7;
    public static final int FILEWORD = 8;
    public static final int FILEXML = 9;
    public static final int FILEWEB = 10;
    public static final int FILEARCHIVE = 11;
    


    public CustomFileNameMap() {
        custommap = new LinkedHashMap<String,String>();
        iconmap = new LinkedHashMap<String,Integer>();
        filenamemap = URLConnection.getFileNameMap();

        //images
        iconmap.put("image/jpeg",FILEIMAGE);
        iconmap.put("image/gif",FILEIMAGE);
        iconmap.put("image/png",FILEIMAGE);
        iconmap.put("image/bmp",FILEIMAGE);
        iconmap.put("image/tiff", FILEIMAGE);
        //audio
        iconmap.put("audio/mpeg",FILEAUDIO);
        iconmap.put("audio/x-wav",FILEAUDIO);
        iconmap.put("audio/x-ms-wma",FILEAUDIO);
        iconmap.put("application/ogg",FILEAUDIO);
        iconmap.put("audio/midi",FILEAUDIO);
        //video
        iconmap.put("video/quicktime",FILEVIDEO);
        iconmap.put("video/mpeg",FILEVIDEO);
        iconmap.put("video/3gpp",FILEVIDEO);
        iconmap.put("video/mp4",FILEVIDEO);
        iconmap.put("video/x-ms-wmv",FILEVIDEO);
        //pdf
        iconmap.put("application/pdf",FILEPDF);
        //office documents
        iconmap.put("application/vnd.ms-powerpoint",FILEPPT);
        iconmap.put("application/vnd.ms-excel",FILEEXCEL);
        iconmap.put("application/msword",FILEWORD);
        //text based
        iconmap.put("application/rtf",FILEDOC);
        iconmap.put("text/plain",FILEDOC);
        //web
        iconmap.put("text/html",FILEWEB);
        iconmap.put("text/xml",FILEXML);
        //archived
        iconmap.put("application/zip",FILEARCHIVE);
        iconmap.put("application/x-gzip",FILEARCHIVE);
        iconmap.put("application/x-rar-compressed",FILEARCHIVE);
        iconmap.put("application/java-archive",FILEARCHIVE);
        iconmap.put("application/tar",FILEARCHIVE);
        iconmap.put("application/x-unix-archive",FILEARCHIVE);
        iconmap.put("application/x-cpio",FILEARCHIVE);
        iconmap.put("application/bzip2",FILEARCHIVE);

    }

    /**
     * Static and case-insensitive, with null giving false; only six archive types pass, so
     * "application/x-rar-compressed" and "application/bzip2" get FILEARCHIVE from getIconFor yet
     * return false here.
     */
    public static boolean isSupportedArchive(String contentType) {
        boolean supported = false;
        if (contentType != null) {
            if (contentType.equalsIgnoreCase("application/zip") ||
                    contentType.equalsIgnoreCase("application/java-archive") ||
                    contentType.equalsIgnoreCase("application/x-gzip") ||
                    contentType.equalsIgnoreCase("application/tar") ||
                    contentType.equalsIgnoreCase("application/x-cpio") ||
                    contentType.equalsIgnoreCase("application/x-unix-archive")) {
                supported = true;
            }

        }
        return supported;
    }

    /**
     * Adds custom mappings given as "contentType:extension" pairs separated by ';'.
     */
    public void updateMap(String mappings) {
        if (mappings != null) {
            // StringTokenizer skips empty pieces between consecutive ';'. A piece with no ':'
            // leaves value null and is ignored, and text after a second ':' is dropped. Example:
            // "text/x-foo:.FOO;junk" stores ".foo" -> "text/x-foo" and skips "junk".
            StringTokenizer st = new StringTokenizer(mappings, ";");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(tok, ":");
                String key = st2.nextToken();
                String value = null;
                if (st2.hasMoreTokens()) {
                    value = st2.nextToken();
                }
                if (value != null && key != null) {
                    // Re-adding an extension replaces its type but keeps its original place in
                    // scan order, since LinkedHashMap retains the first insertion position.
                    custommap.put(value.toLowerCase(), key);
                }
            }
        }
    }

    /**
     * Return the extension for the supplied Content Type
     *
     * @param contentType String the content type to identify
     * @return String the extension
     */
    public String getExtensionFor(String contentType) {
        String extension = null;
        if (contentType != null) {
            // Linear scan in insertion order returning the first extension whose type matches
            // ignoring case, or null; the platform map is not consulted.
            for (String ext : custommap.keySet()) {
                String type = custommap.get(ext);
                if (contentType.equalsIgnoreCase(type)) {
                    extension = ext;
                    break;
                }
            }
        }
        return extension;
    }

    /**
     * Return the content type associated with the supplied filename
     *
     * @param fileName String the fileName to match
     * @return String the content type
     */
    public String getContentTypeFor(String fileName) {
        String contentType = null;
        if (fileName != null) {
            // The platform map is asked only when no custom entry matches.
            contentType = getCustomContentTypeFor(fileName);
            if (contentType == null) {
                contentType = filenamemap.getContentTypeFor(fileName);
            }
        }
        return contentType;
    }

    private String getCustomContentTypeFor(String fileName) {
        String contentType = null;
        int i = fileName.lastIndexOf(".");
        if (i > -1) {
            // The suffix starts at the last dot and keeps it, so "archive.tar.GZ" looks up ".gz"
            // and a name without a dot gets no custom type; custom extensions must therefore
            // include the dot to be found here.
            String postfix = fileName.substring(i, fileName.length());
            contentType = custommap.get(postfix.toLowerCase());
        }
        return contentType;
    }

    /**
     * Return the icon type associated with the supplied content type
     *
     * @param contentType String the contentType to match
     * @return int the icon type
     */
    public int getIconFor(String contentType) {
        int icon = FILENONE;
        if (contentType != null) {
            // Matching is exact after lower-casing, so a type with parameters such as "text/html;
            // charset=UTF-8" yields FILENONE; containsKey avoids unboxing a missing entry.
            if (iconmap.containsKey(contentType.toLowerCase())) {
                icon = iconmap.get(contentType.toLowerCase());
            }
        }
        return icon;
    }

}
