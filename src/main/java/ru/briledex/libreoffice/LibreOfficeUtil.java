/*
 * Decides whether a document-library file version may be offered for editing in LibreOffice.
 * canEdit asks the injected file-entry permission for UPDATE, using the permission checker from
 * the request's theme display. isSuitableForEditing accepts a file when either its MIME type or
 * its file-name extension matches a known office format. The helpers are stateless and use only
 * patterns compiled once when the class loads.
 */
package ru.briledex.libreoffice;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.resource.ModelResourcePermission;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class LibreOfficeUtil {

    private static final Log LOG = LogFactoryUtil.getLog(LibreOfficeUtil.class);

    private static final String OPENXML_TYPE = "openxmlformats-officedocument";
    private static final String OLD_MS_OFFICE = "ms-";
    private static final String OPEN_OFFICE = "oasis";
    private static final String STAR_OFFICE = "sun";
    /**
     * The extension is matched whole, leading dot included. Only the text after the last dot is
     * tested, so ".docx" fits but "report.docx.bak" yields ".bak" and does not.
     */
    private static final Pattern EXTENSIONS_PATTERN = Pattern.compile("\\.(xls|xlsx|xlsm|xlt|xltm|xltx|xlw|doc|docx|" +
                                                                              "odt|rtf|docm|dot|dotm|ppt|pptx|pot|potm|potx|ppa|" +
                                                                              "ppam|pps|ppsm|ppsx|ods|odp|csv|odf|txt)");
    /**
     * Matches MIME subtypes that start with "vnd." followed by one of the four vendor prefixes.
     * matches() requires the whole subtype, and the trailing .*? absorbs the rest, so
     * "vnd.oasis.opendocument.text" and "vnd.ms-excel" fit while "pdf" does not.
     */
    private static final Pattern OFFICE_PATTERN = Pattern.compile("vnd\\." +
                                                                          "(" + String.join("|", Arrays.asList(OPENXML_TYPE, OPEN_OFFICE, STAR_OFFICE, OLD_MS_OFFICE)) + ")" +
                                                                          ".*?");
    private static final String DOCUMENT_MAIN_TYPE = "application";

    public static boolean canEdit(HttpServletRequest request, FileVersion fileVersion,
            ModelResourcePermission<FileEntry> fileEntryModelResourcePermission) {
        // Relies on the portal having stored the ThemeDisplay under this attribute; if it is
        // absent, the next line throws a NullPointerException.
        final ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
        final PermissionChecker permissionChecker = themeDisplay.getPermissionChecker();
        try {
            return fileEntryModelResourcePermission.contains(permissionChecker, fileVersion.getFileEntry(), ActionKeys.UPDATE);
        } catch (PortalException e) {
            // A failed permission lookup is logged and treated as a denial instead of being
            // propagated to the caller.
            LOG.error("Cannot check permission for editing item " + fileVersion.getFileEntryId(), e);
            return false;
        }
    }

    public static boolean isSuitableForEditing(final String mimeType, final String fileName) {
        // Either test is enough. For example, "text/plain" fails the MIME check because its main
        // type is not "application", but a ".txt" name still qualifies.
        return mimeTypeFits(mimeType) || fileNameFits(fileName);
    }

    public static boolean fileNameFits(final String fileName) {
        int idx = fileName.lastIndexOf('.');
        if (idx != -1) {
            // Lower-casing lets "Report.DOCX" match. A name with no dot at all skips this branch
            // and returns false.
            final String extension = fileName.substring(idx).toLowerCase();
            return EXTENSIONS_PATTERN.matcher(extension).matches();
        }
        return false;
    }

    public static boolean mimeTypeFits(final String mimeType) {
        // "application/msword" splits into "application" and "msword"; that subtype lacks the
        // "vnd." prefix, so such files qualify only through their name. A string without a slash
        // gives one component and fails the length check.
        final String[] comps = mimeType.split("/");
        return comps.length > 1 && comps[0].equals(DOCUMENT_MAIN_TYPE) &&
                OFFICE_PATTERN.matcher(comps[1]).matches();
    }

}
