/*
 * Runs the module's action menu, toolbar, sharing menu and Document Table paths for one file,
 * Report.docx, as the harness's default user 20123 in en_US. Each test checks where the entry
 * lands and that its URL equals the expected editor link.
 */
package ru.briledex.libreoffice;

import static org.junit.Assert.assertEquals;

import com.liferay.document.library.display.context.DLUIItemKeys;
import com.liferay.portal.kernel.servlet.taglib.ui.MenuItem;
import com.liferay.portal.kernel.servlet.taglib.ui.ToolbarItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLMenuItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLToolbarItem;

import java.util.ArrayList;
import java.util.List;

import liferay.LiferayStandIn;

import org.junit.Test;

import ru.briledex.libreoffice.util.MenuKeys;

public class LibreOfficeJobsTest {

	private final LiferayStandIn liferay;

	public LibreOfficeJobsTest() throws Exception {
		liferay = new LiferayStandIn("Report.docx");
	}

	/**
	 * Expected URL: the default base URL and editor path, then the WOPI files URL for the entry,
	 * percent-encoded, then user 20123's token (the same one the creator gets, since tokens are
	 * kept per user), a zero lifetime and lang en.
	 */
	private String link(String entryId) {
		return "http://localhost:9980/loleaflet/dist/loleaflet.html?WOPISrc=http%3A%2F%2Flocalhost%3A8080%2Fo%2Fwopi%2Ffiles%2F" +
				entryId + "&access_token=" + liferay.tokenService.issueToken(20123L) + "&access_token_ttl=0&lang=en";
	}

	@Test
	public void actionMenuGetsEditEntryBeforeLiferaysEdit() throws Exception {
		// Liferay's menu holds Download and Edit, so the new entry goes in at index 1 between
		// them; 30002 is the first file's entry id (30000 + 2 × 1).
		List<MenuItem> items = liferay.displayContext("Report.docx").getMenu().getMenuItems();

		assertEquals(3, items.size());
		URLMenuItem item = (URLMenuItem) items.get(1);
		assertEquals(MenuKeys.EDIT_IN_LIBREOFFICE_ONLINE, item.getKey());
		assertEquals("Edit in LibreOffice Online", item.getLabel());
		assertEquals(link("30002"), item.getURL());
		assertEquals("POST", item.getMethod());
		assertEquals("_blank", item.getTarget());
		assertEquals(DLUIItemKeys.EDIT, items.get(2).getKey());
	}

	@Test
	public void toolbarGetsLinkFirst() throws Exception {
		List<ToolbarItem> items = liferay.displayContext("Report.docx").getToolbarItems();

		assertEquals(2, items.size());
		URLToolbarItem item = (URLToolbarItem) items.get(0);
		assertEquals("Edit in LibreOffice Online", item.getLabel());
		assertEquals(link("30002"), item.getURL());
		assertEquals("_blank", item.getTarget());
	}

	@Test
	public void sharingMenuLinksTheFileEntry() throws Exception {
		List<MenuItem> items = new ArrayList<>(liferay.sharingMenu("Report.docx"));

		assertEquals(1, items.size());
		assertEquals(link("30002"), ((URLMenuItem) items.get(0)).getURL());
	}

	/**
	 * The template carries ---ENTRYID--- where a link carries the entry id.
	 */
	@Test
	public void documentTableReceivesUrlTemplate() throws Exception {
		assertEquals(link("---ENTRYID---"), liferay.documentTable());
	}

}
