/*
 * Registers a document-library display-context factory that, for each file version shown, decides
 * whether to wrap the portal's view context in a LibreOffice-aware one. The wrapper is used only
 * when the file is an office format by type or name and the current user may update it. Every
 * other file version gets the parent context back unchanged, so the stock behaviour stays in
 * place.
 */
package ru.briledex.libreoffice.display.context;

import com.liferay.document.library.display.context.BaseDLDisplayContextFactory;
import com.liferay.document.library.display.context.DLDisplayContextFactory;
import com.liferay.document.library.display.context.DLViewFileVersionDisplayContext;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.security.permission.resource.ModelResourcePermission;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.libreoffice.LibreOfficeUtil;
import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;

/**
 * Registered with service ranking -100, which is below the default ranking of zero.
 */
@Component(
        immediate = true,
        property = Constants.SERVICE_RANKING + ":Integer=-100",
        service = DLDisplayContextFactory.class
)
public class LibreOfficeDLDisplayContextFactory extends BaseDLDisplayContextFactory {

    @Reference
    private LibreOfficeLinkCreator libreOfficeLinkCreator;

    /**
     * The target filter selects the model permission registered for FileEntry.
     */
    @Reference(target = "(model.class.name=com.liferay.portal.kernel.repository.model.FileEntry)")
    private ModelResourcePermission<FileEntry> fileEntryModelResourcePermission;

    @Override
    public DLViewFileVersionDisplayContext getDLViewFileVersionDisplayContext(
            DLViewFileVersionDisplayContext parent,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            FileVersion fileVersion) {
        final String mimeType = fileVersion.getMimeType();
        // The null test must come first because mimeTypeFits splits the string. The cheap format
        // checks run before canEdit, so the permission lookup happens only for files whose type or
        // name fits.
        if (mimeType != null &&
                LibreOfficeUtil.isSuitableForEditing(mimeType, fileVersion.getFileName()) &&
                LibreOfficeUtil.canEdit(httpServletRequest, fileVersion, fileEntryModelResourcePermission)) {
            return new LibreOfficeFileVersionDisplayContext(
                    parent, httpServletRequest, httpServletResponse, fileVersion, libreOfficeLinkCreator);
        }
        return parent;
    }

}
