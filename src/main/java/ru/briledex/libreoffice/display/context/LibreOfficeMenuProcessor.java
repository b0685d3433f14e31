/*
 * Mixin that inserts a LibreOffice Online edit entry into a document-library action menu.
 * Implementers supply the link creator, request, item id and logger. The entry takes the position
 * of the stock edit item, or the front of the list if there is none, and is added only for
 * signed-in users.
 */
package ru.briledex.libreoffice.display.context;

import com.liferay.document.library.display.context.DLUIItemKeys;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.servlet.taglib.ui.MenuItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLMenuItem;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;
import ru.briledex.libreoffice.util.MenuKeys;

public interface LibreOfficeMenuProcessor {

    default void processMenuItems(final List<MenuItem> menuItems, final long itemId, final ThemeDisplay themeDisplay) {
        insertEditMenuItem(new URLMenuItem(), menuItems, itemId, themeDisplay);
    }

    default void processMenuItems(final List<MenuItem> menuItems) {
        // Passes 0 and null as markers meaning "take from the implementer". insertEditMenuItem
        // replaces them with getItemId() and the request's theme display, so an explicit id of 0
        // cannot be targeted.
        insertEditMenuItem(new URLMenuItem(), menuItems, 0, null);
    }

    default void insertEditMenuItem(final URLMenuItem item, final List<MenuItem> items, long itemId, ThemeDisplay themeDisplay) {
        if (themeDisplay == null) {
            themeDisplay = (ThemeDisplay) getRequest().getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
        }
        if (itemId == 0) {
            itemId = getItemId();
        }
        // The index is computed before insertion, so the new item lands where the stock edit item
        // was and pushes it one place down. If there is no edit item, it goes at index 0.
        final int index = getIndex(items, DLUIItemKeys.EDIT);
        item.setKey(MenuKeys.EDIT_IN_LIBREOFFICE_ONLINE);
        ResourceBundle resourceBundle = ResourceBundleUtil.getBundle("content.Language", themeDisplay.getLocale(), getClass());
        String message = LanguageUtil.get(resourceBundle, "edit-in-lool");
        try {
            String editURL = getLinkCreator().createDocumentLink(itemId, themeDisplay.getRequest());
            item.setLabel(message);
            item.setTarget("_blank");
            item.setURL(editURL);
            // The item asks for POST, whereas the toolbar item built in the display context sets
            // no method.
            item.setMethod("POST");
            // The link is built even for guests, but the item is added only when the user is
            // signed in.
            if (themeDisplay.isSignedIn()) {
                items.add(index, item);
            }
        } catch (IOException e) {
            getLog().error("Cannot add LOL menu item for entry id " + itemId, e);
        }
    }

    LibreOfficeLinkCreator getLinkCreator();

    HttpServletRequest getRequest();

    Long getItemId();

    Log getLog();

    /**
     * Returns the first position whose key equals the given key, or 0 if none does. The key must
     * not be null, because equals is called on it.
     */
    default int getIndex(List<MenuItem> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            if (key.equals(item.getKey())) {
                return i;
            }
        }
        return 0;
    }
}
