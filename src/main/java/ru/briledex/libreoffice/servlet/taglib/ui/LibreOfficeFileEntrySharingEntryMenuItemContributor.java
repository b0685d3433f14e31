/*
 * Adds LibreOffice menu items to sharing entries that point at document library files.
 * getSharingEntryMenuItems returns an empty list unless the shared asset exists and is visible and
 * its DLFileEntry exists. It then fetches the entry's current FileVersion through DLAppService.
 * Only a version that is suitable for editing and editable by the requesting user reaches
 * processMenuItems, inherited from LibreOfficeMenuProcessor, which reads the link creator and
 * logger through the getters here. Any failed check leaves the returned list empty.
 */
package ru.briledex.libreoffice.servlet.taglib.ui;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.security.permission.resource.ModelResourcePermission;
import com.liferay.portal.kernel.servlet.taglib.ui.MenuItem;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.sharing.model.SharingEntry;
import com.liferay.sharing.servlet.taglib.ui.SharingEntryMenuItemContributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.libreoffice.LibreOfficeUtil;
import ru.briledex.libreoffice.display.context.LibreOfficeMenuProcessor;
import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;

/**
 * Registered under both the DLFileEntry and FileEntry model class names, with ranking 100 ordering
 * it among other contributors for those models.
 */
@Component(
	immediate = true,
	property = {
		"service.ranking:Integer=100",
		"model.class.name=com.liferay.document.library.kernel.model.DLFileEntry",
		"model.class.name=com.liferay.portal.kernel.repository.model.FileEntry"
	},
	service = SharingEntryMenuItemContributor.class
)
public class LibreOfficeFileEntrySharingEntryMenuItemContributor
implements SharingEntryMenuItemContributor, LibreOfficeMenuProcessor {

	private static final Log LOG = LogFactoryUtil.getLog(LibreOfficeFileEntrySharingEntryMenuItemContributor.class);

	@Reference
	private AssetEntryLocalService assetEntryLocalService;

	@Reference
	private LibreOfficeLinkCreator linkCreator;
	
	@Reference
	DLFileEntryLocalService dlFileEntryLocalService;
	
	@Reference
	DLAppService dlAppService;

	// The target filter selects the FileEntry permission checker that canEdit uses to decide
	// whether the user may edit.
	@Reference(
		target = "(model.class.name=com.liferay.portal.kernel.repository.model.FileEntry)"
	)
	private ModelResourcePermission<FileEntry> fileEntryModelResourcePermission;

	@Override
	public Collection<MenuItem> getSharingEntryMenuItems(
			SharingEntry sharingEntry, ThemeDisplay themeDisplay) {

		if (!isVisible(sharingEntry)) {
			return Collections.emptyList();
		}

		// fetchDLFileEntry returns null when no entry has this class PK; such a file gets no menu
		// items.
		DLFileEntry dlFileEntry = dlFileEntryLocalService.fetchDLFileEntry(
				sharingEntry.getClassPK());
		if (dlFileEntry == null) {
			return Collections.emptyList();
		}

		List<MenuItem> urlMenuItems = new ArrayList<>();
		
        FileVersion fileVersion = null;
		try {
			fileVersion = dlAppService.getFileVersion(dlFileEntry.getFileVersion()
			        .getFileVersionId());
		} catch (PortalException e) {
			LOG.error(e);
		}
        // The null test comes first so the mime-type, file-name and permission checks never see a
        // null version.
        if ((fileVersion != null) && LibreOfficeUtil.isSuitableForEditing(
                        fileVersion.getMimeType(),
                        fileVersion.getFileName()) &&
            LibreOfficeUtil.canEdit(themeDisplay.getRequest(),
                        fileVersion, fileEntryModelResourcePermission)) {
			// The file entry id is handed on as the item id, as for every other link.
			processMenuItems(urlMenuItems, fileVersion.getFileEntryId(), themeDisplay);
		}

		return urlMenuItems;
	}

	private boolean isVisible(SharingEntry sharingEntry) {
		// The asset is looked up by the sharing entry's class name id and class PK; a missing
		// asset counts as not visible.
		AssetEntry assetEntry = assetEntryLocalService.fetchEntry(
				sharingEntry.getClassNameId(), sharingEntry.getClassPK());

		if ((assetEntry == null) || !assetEntry.isVisible()) {
			return false;
		}

		return true;
	}

	@Override
	public LibreOfficeLinkCreator getLinkCreator() {
		return linkCreator;
	}

	// This contributor holds no request or item id, so both are null; the file entry id and theme
	// display reach processMenuItems as arguments instead.
	@Override
	public HttpServletRequest getRequest() {
		return null;
	}

	@Override
	public Long getItemId() {
		return null;
	}

	// Exposes this class's logger through LibreOfficeMenuProcessor.
	@Override
	public Log getLog() {
		return LOG;
	}
}
