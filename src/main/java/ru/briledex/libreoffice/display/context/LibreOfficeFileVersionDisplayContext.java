/*
 * Decorates the parent file-version view context so the actions menu and the toolbar each gain an
 * entry that opens the document in LibreOffice Online in a new window. The edit link comes from
 * the injected LibreOfficeLinkCreator for the stored file-entry id. Menu insertion is delegated to
 * the LibreOfficeMenuProcessor defaults, which call back into the accessors at the bottom of this
 * class. A failure to create the link is logged and leaves the parent's items as they were.
 */
package ru.briledex.libreoffice.display.context;

import com.liferay.document.library.display.context.BaseDLViewFileVersionDisplayContext;
import com.liferay.document.library.display.context.DLUIItemKeys;
import com.liferay.document.library.display.context.DLViewFileVersionDisplayContext;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.servlet.taglib.ui.Menu;
import com.liferay.portal.kernel.servlet.taglib.ui.ToolbarItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLToolbarItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLUIItem;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;

public class LibreOfficeFileVersionDisplayContext extends BaseDLViewFileVersionDisplayContext implements LibreOfficeMenuProcessor {

    private static final Log LOG = LogFactoryUtil.getLog(LibreOfficeFileVersionDisplayContext.class);

    /**
     * Constant identifier handed to the base class by every instance of this context.
     */
    private static final UUID CTX_UUID = UUID.fromString("8dd4796c-448e-4e49-8115-50d8ef1018e0");

    /**
     * Captured from the file version at construction and used as the target of every edit link
     * built here.
     */
    private final long itemId;
    private final LibreOfficeLinkCreator linkCreator;

    public LibreOfficeFileVersionDisplayContext(
            DLViewFileVersionDisplayContext parentDLDisplayContext,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            FileVersion fileVersion,
            LibreOfficeLinkCreator linkCreator) {
        super(CTX_UUID, parentDLDisplayContext, httpServletRequest, httpServletResponse, fileVersion);
        this.itemId = fileVersion.getFileEntryId();
        this.linkCreator = linkCreator;
    }

    @Override
    public Menu getMenu() throws PortalException {
        Menu menu = super.getMenu();
        // When the base context reports actions as hidden, the menu is returned without an edit
        // entry.
        if (!isActionsVisible()) {
            return menu;
        }
        // Uses the one-argument variant, which takes the theme display from the request and the id
        // from getItemId.
        processMenuItems(menu.getMenuItems());
        return menu;
    }

    @Override
    public List<ToolbarItem> getToolbarItems() throws PortalException {
        List<ToolbarItem> toolbarItems = super.getToolbarItems();
        ThemeDisplay themeDisplay = (ThemeDisplay) getRequest().getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
        ResourceBundle resourceBundle = ResourceBundleUtil.getBundle("content.Language", themeDisplay.getLocale(), getClass());
        // The label comes from this module's content.Language bundle, localized to the user's
        // locale.
        String message = LanguageUtil.get(resourceBundle, "edit-in-lool");
        try {
            // Unlike the menu path, this adds the toolbar item without checking whether the user
            // is signed in. Index 0 puts it first, and it reuses the stock EDIT key.
            String editURL = getLinkCreator().createDocumentLink(getItemId(), getRequest());
            addURLUIItem(
                    new URLToolbarItem(),
                    toolbarItems,
                    DLUIItemKeys.EDIT,
                    message,
                    editURL,
                    0);
        } catch (IOException e) {
            getLog().error("Cannot add LOL toolbar item for entry id " + getItemId(), e);
        }
        return toolbarItems;
    }

    /**
     * Fills in key, label, URL and a "_blank" target, then inserts the item at the given index,
     * shifting later items one place right. It returns the same item it was given.
     */
    private <T extends URLUIItem> T addURLUIItem(T urlUIItem, List<? super T> urlUIItems, String key, String label, String url, int index) {
        urlUIItem.setKey(key);
        urlUIItem.setLabel(label);
        urlUIItem.setURL(url);
        urlUIItem.setTarget("_blank");
        urlUIItems.add(index, urlUIItem);
        return urlUIItem;
    }

    @Override
    public LibreOfficeLinkCreator getLinkCreator() {
        return linkCreator;
    }

    @Override
    public HttpServletRequest getRequest() {
        // request is the field inherited from the base display context.
        return request;
    }

    @Override
    public Long getItemId() {
        // The primitive id is boxed to match the interface's Long return type.
        return itemId;
    }

    @Override
    public Log getLog() {
        return LOG;
    }
}
