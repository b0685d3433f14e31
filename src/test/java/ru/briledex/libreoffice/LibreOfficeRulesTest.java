/*
 * Checks the module's rules one at a time: which files count as editable, how configuration and
 * language shape a link, when tokens repeat, and when the factory, the sharing contributor and the
 * Document Table command add nothing or fall back.
 */
package ru.briledex.libreoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.document.library.display.context.DLViewFileVersionDisplayContext;
import com.liferay.portal.kernel.servlet.taglib.ui.URLToolbarItem;
import com.liferay.sharing.model.SharingEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import liferay.LiferayStandIn;

import org.junit.Test;

import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;
import ru.briledex.libreoffice.service.impl.LibreOfficeLinkCreatorImpl;

public class LibreOfficeRulesTest {

	/**
	 * Only the text after the last dot is compared, and case is ignored; a name with no dot fails.
	 */
	@Test
	public void fileNameFitsByLastExtensionOnly() {
		assertTrue(LibreOfficeUtil.fileNameFits("Report.DOCX"));
		assertFalse(LibreOfficeUtil.fileNameFits("notes.docx.bak"));
		assertFalse(LibreOfficeUtil.fileNameFits("docx"));
	}

	/**
	 * The type must match as written, so a bare top-level type fails, and so does a capitalised
	 * Application.
	 */
	@Test
	public void mimeTypeFitsOfficeApplicationTypes() {
		assertTrue(LibreOfficeUtil.mimeTypeFits("application/vnd.ms-excel"));
		assertTrue(LibreOfficeUtil.mimeTypeFits("application/vnd.oasis.opendocument.text"));
		assertFalse(LibreOfficeUtil.mimeTypeFits("application"));
		assertFalse(LibreOfficeUtil.mimeTypeFits("text/plain"));
		assertFalse(LibreOfficeUtil.mimeTypeFits("Application/vnd.ms-excel"));
	}

	/**
	 * A file is rejected only when both its MIME type and its name fail.
	 */
	@Test
	public void eitherTypeOrNameIsEnough() {
		assertTrue(LibreOfficeUtil.isSuitableForEditing("application/vnd.ms-excel", "photo.png"));
		assertTrue(LibreOfficeUtil.isSuitableForEditing("application/octet-stream", "Report.docx"));
		assertFalse(LibreOfficeUtil.isSuitableForEditing("image/png", "photo.png"));
	}

	/**
	 * The .cfg file sets only the proxy URL, yet the link starts with the proxy and then the usual
	 * editor path.
	 */
	@Test
	public void proxyUrlWinsOverBaseUrl() throws Exception {
		File config = Files.createTempFile("lool", ".cfg").toFile();
		config.deleteOnExit();
		Files.write(config.toPath(), "libreOfficeProxyUrl=https://proxy.test\n".getBytes());
		LiferayStandIn liferay = new LiferayStandIn("--config=" + config);

		assertTrue(liferay.linkCreator.createDocumentLinkTemplate(liferay.request)
				.startsWith("https://proxy.test/loleaflet/dist/loleaflet.html?WOPISrc="));
	}

	/**
	 * ca_ES_VALENCIA has two underscores and only ca remains, so the cut is at the first one.
	 */
	@Test
	public void languageIsCutAtFirstUnderscore() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn("--lang=ca_ES_VALENCIA");

		assertTrue(liferay.linkCreator.createDocumentLink(1L, liferay.request).endsWith("&lang=ca"));
	}

	/**
	 * A creator that was never activated gives an empty string rather than a link; this overload
	 * takes the portal URL and the language directly instead of a request.
	 */
	@Test
	public void noLinkBeforeActivate() throws Exception {
		assertEquals("", new LibreOfficeLinkCreatorImpl().createDocumentLink(1L, "http://localhost:8080", 1L, "en"));
	}

	/**
	 * Repeated calls for one user give one token, and different users get different tokens.
	 */
	@Test
	public void tokenIsKeptPerUser() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn();

		assertEquals(liferay.tokenService.issueToken(1L), liferay.tokenService.issueToken(1L));
		assertNotEquals(liferay.tokenService.issueToken(1L), liferay.tokenService.issueToken(2L));
	}

	/**
	 * photo.png has no MIME type, so it gets application/octet-stream and passes neither check,
	 * and a read-only user is denied UPDATE. In both cases the factory returns the parent object
	 * itself. The second harness reuses the first harness's mock parent.
	 */
	@Test
	public void factoryHandsBackParentForOtherFilesAndReadOnlyUsers() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn("photo.png");
		DLViewFileVersionDisplayContext parent = liferay.parentContext();
		assertSame(parent, liferay.displayContextFactory.getDLViewFileVersionDisplayContext(
				parent, liferay.request, null, liferay.fileVersion("photo.png")));

		liferay = new LiferayStandIn("--read-only", "Report.docx");
		assertSame(parent, liferay.displayContextFactory.getDLViewFileVersionDisplayContext(
				parent, liferay.request, null, liferay.fileVersion("Report.docx")));
	}

	/**
	 * With actions hidden, the returned menu keeps only Liferay's Download and Edit.
	 */
	@Test
	public void hiddenActionsLeaveMenuUntouched() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn("Report.docx");
		DLViewFileVersionDisplayContext parent = liferay.parentContext();
		when(parent.isActionsVisible()).thenReturn(false);

		assertEquals(2, liferay.displayContextFactory.getDLViewFileVersionDisplayContext(
				parent, liferay.request, null, liferay.fileVersion("Report.docx")).getMenu().getMenuItems().size());
	}

	/**
	 * A guest gets no menu entry, but the toolbar still links the editor; the trailing & checks
	 * that the entry id 30002 ends there.
	 */
	@Test
	public void guestGetsNoMenuEntryButKeepsToolbarLink() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn("--guest", "Report.docx");

		assertEquals(2, liferay.displayContext("Report.docx").getMenu().getMenuItems().size());
		URLToolbarItem item = (URLToolbarItem) liferay.displayContext("Report.docx").getToolbarItems().get(0);
		assertTrue(item.getURL().contains("WOPISrc=http%3A%2F%2Flocalhost%3A8080%2Fo%2Fwopi%2Ffiles%2F30002&"));
	}

	/**
	 * Entry 777 has no file entry in the harness, so nothing is offered. A bare mock asset service
	 * then answers every lookup with null, which also gives an empty list.
	 */
	@Test
	public void sharingGivesNothingForHiddenAssetOrMissingFileEntry() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn("Report.docx");
		SharingEntry otherRepositoryFile = mock(SharingEntry.class);
		when(otherRepositoryFile.getClassPK()).thenReturn(777L);
		assertEquals(Collections.emptyList(),
				liferay.sharingContributor.getSharingEntryMenuItems(otherRepositoryFile, liferay.themeDisplay));

		LiferayStandIn.inject(liferay.sharingContributor, "assetEntryLocalService", mock(AssetEntryLocalService.class));
		assertEquals(Collections.emptyList(), liferay.sharingMenu("Report.docx"));
	}

	/**
	 * Both link calls throw. The menu still comes back with Download and Edit, and the command
	 * still hands on to the portlet's command, which prints the missing template attribute as
	 * null.
	 */
	@Test
	public void failingLinkCreatorLeavesMenuAndStillServesDocumentTable() throws Exception {
		LiferayStandIn liferay = new LiferayStandIn("Report.docx");
		LibreOfficeLinkCreator failing = mock(LibreOfficeLinkCreator.class);
		when(failing.createDocumentLink(any(), any())).thenThrow(new IOException("unreachable"));
		when(failing.createDocumentLinkTemplate(any())).thenThrow(new IOException("unreachable"));
		LiferayStandIn.inject(liferay.displayContextFactory, "libreOfficeLinkCreator", failing);
		LiferayStandIn.inject(liferay.documentTableCommand, "linkCreator", failing);

		assertEquals(2, liferay.displayContext("Report.docx").getMenu().getMenuItems().size());
		assertEquals("null", liferay.documentTable());
	}

}
