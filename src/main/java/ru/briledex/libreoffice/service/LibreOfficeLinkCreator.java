/*
 * Builds LibreOffice Online editor links for a request, either for one file entry or as a template
 * for any entry.
 */
package ru.briledex.libreoffice.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface LibreOfficeLinkCreator {

	String createDocumentLink(Long entryId, HttpServletRequest request) throws IOException;

	String createDocumentLinkTemplate(HttpServletRequest request) throws IOException;

}
