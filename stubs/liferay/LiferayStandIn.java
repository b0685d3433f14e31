/**
 * Stand-in for Liferay Portal 7.2, the host that loads this module. It creates the module's five
 * components as Declarative Services would, plays the Liferay services and models that they call
 * (Mockito mocks answering from the command line) and prints what Liferay would render for each
 * file: the Documents and Media action menu and toolbar, the Sharing menu, and once the Document
 * Table portlet's /updateTable response.
 *
 * Arguments: files as name[:mimeType], and --user=ID, --lang=LANGUAGE_ID, --guest, --read-only,
 * --config=FILE (a .cfg properties file, as read from osgi/configs).
 */
package liferay;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.document.library.display.context.DLUIItemKeys;
import com.liferay.document.library.display.context.DLViewFileVersionDisplayContext;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.resource.ModelResourcePermission;
import com.liferay.portal.kernel.servlet.taglib.ui.Menu;
import com.liferay.portal.kernel.servlet.taglib.ui.MenuItem;
import com.liferay.portal.kernel.servlet.taglib.ui.ToolbarItem;
import com.liferay.portal.kernel.servlet.taglib.ui.UIActionItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLMenuItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLToolbarItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLUIItem;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.sharing.model.SharingEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

import ru.briledex.libreoffice.display.context.LibreOfficeDLDisplayContextFactory;
import ru.briledex.libreoffice.portlet.action.DocumentTableWebMVCResourceCommand;
import ru.briledex.libreoffice.service.impl.LibreOfficeLinkCreatorImpl;
import ru.briledex.libreoffice.servlet.taglib.ui.LibreOfficeFileEntrySharingEntryMenuItemContributor;
import ru.briledex.libreoffice.tokens.impl.LibreOfficeTokenServiceImpl;

public class LiferayStandIn {

	public final LibreOfficeTokenServiceImpl tokenService = new LibreOfficeTokenServiceImpl();
	public final LibreOfficeLinkCreatorImpl linkCreator = new LibreOfficeLinkCreatorImpl();
	public final LibreOfficeDLDisplayContextFactory displayContextFactory = new LibreOfficeDLDisplayContextFactory();
	public final LibreOfficeFileEntrySharingEntryMenuItemContributor sharingContributor =
			new LibreOfficeFileEntrySharingEntryMenuItemContributor();
	public final DocumentTableWebMVCResourceCommand documentTableCommand = new DocumentTableWebMVCResourceCommand();

	public final List<String> files = new ArrayList<>();
	public final MockHttpServletRequest request = new MockHttpServletRequest();
	public final ThemeDisplay themeDisplay = new ThemeDisplay();

	private final Map<Long, FileVersion> fileVersions = new HashMap<>();
	private final Map<Long, DLFileEntry> dlFileEntries = new HashMap<>();
	private long userId = 20123;
	private boolean signedIn = true;
	private boolean readOnly;
	private String languageId = "en_US";
	private final Map<String, Object> configuration = new HashMap<>();

	public LiferayStandIn(String... args) throws Exception {
		for (String arg : args) {
			if (arg.startsWith("--user=")) {
				userId = Long.parseLong(arg.substring(7));
			} else if (arg.startsWith("--lang=")) {
				languageId = arg.substring(7);
			} else if (arg.equals("--guest")) {
				signedIn = false;
			} else if (arg.equals("--read-only")) {
				readOnly = true;
			} else if (arg.startsWith("--config=")) {
				Properties properties = new Properties();
				try (InputStream in = new FileInputStream(arg.substring(9))) {
					properties.load(in);
				}
				properties.forEach((key, value) -> configuration.put((String) key, value));
			} else {
				files.add(arg);
			}
		}
		startPortal();
		startComponents();
	}

	private void startPortal() {
		Registry registry = mock(Registry.class);
		when(registry.getRegistry()).thenReturn(registry);
		when(registry.setRegistry(any())).thenReturn(registry);
		RegistryUtil.setRegistry(registry);

		Language language = mock(Language.class);
		when(language.get(any(ResourceBundle.class), anyString())).thenAnswer(invocation -> {
			ResourceBundle bundle = invocation.getArgument(0);
			String key = invocation.getArgument(1);
			return bundle.containsKey(key) ? bundle.getString(key) : key;
		});
		new LanguageUtil().setLanguage(language);

		Portal portal = mock(Portal.class);
		// This mock always appends the port, unlike Liferay's getPortalURL, which leaves out 80
		// for http and 443 for https.
		when(portal.getPortalURL(any(HttpServletRequest.class))).thenAnswer(invocation -> {
			HttpServletRequest r = invocation.getArgument(0);
			return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort();
		});
		when(portal.getUserId(any(HttpServletRequest.class))).thenAnswer(invocation -> signedIn ? userId : 0L);
		when(portal.getHttpServletRequest(any())).thenReturn(request);
		new PortalUtil().setPortal(portal);

		request.setServerPort(8080);
		request.setAttribute("LIFERAY_SHARED_THEME_DISPLAY", themeDisplay);
		themeDisplay.setRequest(request);
		themeDisplay.setSignedIn(signedIn);
		themeDisplay.setLanguageId(languageId);
		themeDisplay.setLocale(Locale.forLanguageTag(languageId.replace('_', '-')));
	}

	private void startComponents() throws Exception {
		@SuppressWarnings("unchecked")
		ModelResourcePermission<FileEntry> permission = mock(ModelResourcePermission.class);
		// Grants UPDATE to every user, guests included, on every file unless --read-only is given,
		// and denies every other action, where Liferay checks the user's actual permissions.
		when(permission.contains(any(), any(), eq(ActionKeys.UPDATE))).thenReturn(!readOnly);

		AssetEntryLocalService assetEntryLocalService = mock(AssetEntryLocalService.class);
		AssetEntry assetEntry = mock(AssetEntry.class);
		when(assetEntry.isVisible()).thenReturn(true);
		// Finds the same visible asset entry for any class and primary key, where Liferay's
		// fetchEntry gives null when no entry exists.
		when(assetEntryLocalService.fetchEntry(anyLong(), anyLong())).thenReturn(assetEntry);
		DLFileEntryLocalService dlFileEntryLocalService = mock(DLFileEntryLocalService.class);
		when(dlFileEntryLocalService.fetchDLFileEntry(anyLong()))
				.thenAnswer(invocation -> dlFileEntries.get(invocation.<Long>getArgument(0)));
		DLAppService dlAppService = mock(DLAppService.class);
		// An unknown file version id gives null here, where Liferay's getFileVersion throws.
		when(dlAppService.getFileVersion(anyLong())).thenAnswer(invocation -> fileVersions.get(invocation.<Long>getArgument(0)));

		inject(linkCreator, "libreOfficeTokenService", tokenService);
		Method activate = LibreOfficeLinkCreatorImpl.class.getDeclaredMethod("activate", Map.class);
		activate.setAccessible(true);
		activate.invoke(linkCreator, configuration);

		inject(displayContextFactory, "libreOfficeLinkCreator", linkCreator);
		inject(displayContextFactory, "fileEntryModelResourcePermission", permission);

		inject(sharingContributor, "assetEntryLocalService", assetEntryLocalService);
		inject(sharingContributor, "linkCreator", linkCreator);
		inject(sharingContributor, "dlFileEntryLocalService", dlFileEntryLocalService);
		inject(sharingContributor, "dlAppService", dlAppService);
		inject(sharingContributor, "fileEntryModelResourcePermission", permission);

		// The Document Table portlet's own /updateTable command: writes the template it receives.
		MVCResourceCommand documentTablePortletCommand = (resourceRequest, resourceResponse) -> {
			try {
				resourceResponse.getWriter().print(resourceRequest.getAttribute("libreOfficeOnlineUrlTemplate"));
			} catch (IOException e) {
				throw new PortletException(e);
			}
			return false;
		};
		inject(documentTableCommand, "documentTableWebResourceCommand", documentTablePortletCommand);
		inject(documentTableCommand, "linkCreator", linkCreator);
	}

	public static void inject(Object component, String name, Object service) throws Exception {
		Field field = component.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(component, service);
	}

	/**
	 * The file version of the file given as name[:mimeType]; the n-th file has file entry id
	 * 30000 + 2n and version id one more.
	 */
	public FileVersion fileVersion(String file) throws Exception {
		long fileEntryId = 30000 + 2 * (files.indexOf(file) + 1);
		long fileVersionId = fileEntryId + 1;
		if (!fileVersions.containsKey(fileVersionId)) {
			int colon = file.indexOf(':');
			FileVersion fileVersion = mock(FileVersion.class);
			when(fileVersion.getFileName()).thenReturn(colon < 0 ? file : file.substring(0, colon));
			when(fileVersion.getMimeType()).thenReturn(colon < 0 ? "application/octet-stream" : file.substring(colon + 1));
			when(fileVersion.getFileEntryId()).thenReturn(fileEntryId);
			when(fileVersion.getFileVersionId()).thenReturn(fileVersionId);
			fileVersions.put(fileVersionId, fileVersion);
			DLFileVersion dlFileVersion = mock(DLFileVersion.class);
			when(dlFileVersion.getFileVersionId()).thenReturn(fileVersionId);
			DLFileEntry dlFileEntry = mock(DLFileEntry.class);
			when(dlFileEntry.getFileVersion()).thenReturn(dlFileVersion);
			dlFileEntries.put(fileEntryId, dlFileEntry);
		}
		return fileVersions.get(fileVersionId);
	}

	/**
	 * Liferay's own view of the file: the standard action menu and toolbar.
	 */
	public DLViewFileVersionDisplayContext parentContext() throws Exception {
		DLViewFileVersionDisplayContext parent = mock(DLViewFileVersionDisplayContext.class);
		when(parent.isActionsVisible()).thenReturn(true);
		when(parent.getMenu()).thenAnswer(invocation -> {
			Menu menu = new Menu();
			menu.setMenuItems(new ArrayList<>());
			menu.getMenuItems().add(urlItem(new URLMenuItem(), DLUIItemKeys.DOWNLOAD, "Download", "/c/document_library/download"));
			menu.getMenuItems().add(urlItem(new URLMenuItem(), DLUIItemKeys.EDIT, "Edit", "/group/guest/edit_file_entry"));
			return menu;
		});
		when(parent.getToolbarItems()).thenAnswer(invocation -> {
			List<ToolbarItem> toolbarItems = new ArrayList<>();
			toolbarItems.add(urlItem(new URLToolbarItem(), DLUIItemKeys.DOWNLOAD, "Download", "/c/document_library/download"));
			return toolbarItems;
		});
		return parent;
	}

	private static <T extends URLUIItem> T urlItem(T item, String key, String label, String url) {
		item.setKey(key);
		item.setLabel(label);
		item.setURL(url);
		return item;
	}

	public DLViewFileVersionDisplayContext displayContext(String file) throws Exception {
		return displayContextFactory.getDLViewFileVersionDisplayContext(parentContext(), request, null, fileVersion(file));
	}

	public Collection<MenuItem> sharingMenu(String file) throws Exception {
		long fileEntryId = fileVersion(file).getFileEntryId();
		SharingEntry sharingEntry = mock(SharingEntry.class);
		when(sharingEntry.getSharingEntryId()).thenReturn(50000 + fileEntryId);
		when(sharingEntry.getClassNameId()).thenReturn(20011L);
		when(sharingEntry.getClassPK()).thenReturn(fileEntryId);
		return sharingContributor.getSharingEntryMenuItems(sharingEntry, themeDisplay);
	}

	public String documentTable() throws Exception {
		MockResourceResponse response = new MockResourceResponse();
		documentTableCommand.serveResource(new MockResourceRequest(), response);
		return response.getContentAsString();
	}

	private static void print(String title, Collection<? extends UIActionItem> items) {
		System.out.println("  " + title + ":");
		for (UIActionItem item : items) {
			String method = item instanceof URLMenuItem ? ((URLMenuItem) item).getMethod() + " " : "";
			URLUIItem urlItem = (URLUIItem) item;
			System.out.println("    " + item.getKey() + " | " + item.getLabel() + " | " + method + urlItem.getTarget() +
					" | " + urlItem.getURL());
		}
	}

	public static void main(String[] args) throws Exception {
		LiferayStandIn liferay = new LiferayStandIn(args);
		for (String file : liferay.files) {
			FileVersion fileVersion = liferay.fileVersion(file);
			System.out.println(fileVersion.getFileName() + " (" + fileVersion.getMimeType() + "), file entry " +
					fileVersion.getFileEntryId());
			DLViewFileVersionDisplayContext displayContext = liferay.displayContext(file);
			print("Documents and Media action menu", displayContext.getMenu().getMenuItems());
			print("Documents and Media toolbar", displayContext.getToolbarItems());
			print("Sharing menu", liferay.sharingMenu(file));
		}
		System.out.println("Document Table /updateTable response:");
		System.out.println("  " + liferay.documentTable());
	}

}
