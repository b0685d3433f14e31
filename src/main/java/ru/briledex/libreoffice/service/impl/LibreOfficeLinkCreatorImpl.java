/*
 * Builds LibreOffice Online editor URLs for document library entries, filling a WOPI file path, an
 * access token and a language into a URL template. The request-based overloads take the portal
 * URL, user id and short language code from the request and pass them to the explicit overloads.
 * Those overloads encode the path, fetch the template and substitute its placeholders. The
 * template comes from configuration that activate sets from component properties, and until then
 * every link is the empty string. The template variant writes a placeholder in place of the entry
 * id, for callers to fill in later.
 */
package ru.briledex.libreoffice.service.impl;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.libreoffice.configuration.LibreOfficeOnlineConfiguration;
import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;
import ru.briledex.libreoffice.tokens.LibreOfficeTokenService;

@Component(immediate = true, configurationPid = "ru.briledex.libreoffice.configuration.LibreOfficeOnlineConfiguration", service = LibreOfficeLinkCreator.class)
public class LibreOfficeLinkCreatorImpl implements LibreOfficeLinkCreator {

	@Reference
	private LibreOfficeTokenService libreOfficeTokenService;

	private static final String SERVICE_PATH = "/o/wopi/files";
	private static final String ENTRY_ID_MASK = "---ENTRYID---";

	/**
	 * Volatile, so the configuration written in activate is visible to the threads that later
	 * build links.
	 */
	private volatile LibreOfficeOnlineConfiguration libreOfficeOnlineConfiguration;

	public String createDocumentLink(Long entryId, String url, Long userId, String language) throws IOException {
		String path = URLEncoder.encode(String.format("%s%s/%d", url, SERVICE_PATH, entryId), "UTF8");
		String template = getTemplate();
		// An empty template means no configuration is set, so the caller gets "" rather than a
		// partial link.
		if (template.length() > 0) {
			// replaceAll takes a regex, so the braces are escaped, and a new token is issued on
			// every call.
			return template.replaceAll("\\{src}", path)
					.replaceAll("\\{token}", getToken(userId))
					.replaceAll("\\{lang}", language);
		} else {
			return "";
		}
	}

	@Override
	public String createDocumentLink(Long entryId, HttpServletRequest request) throws IOException {
		String portalURL = PortalUtil.getPortalURL(request);
		long userId = PortalUtil.getUserId(request);
		String language = getRequestLanguage(request);
		return createDocumentLink(entryId, portalURL, userId, language);
	}

	/**
	 * Reads the locale from the shared ThemeDisplay request attribute.
	 */
	private String getRequestLanguage(HttpServletRequest request) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		String languageCode =  themeDisplay.getLanguageId();
		// Cuts the locale at its first underscore, so "en_US" gives "en" and "ca_ES_VALENCIA"
		// gives "ca"; a code with no underscore, or one starting with it, is used whole.
		int underscorePos = languageCode.indexOf("_");
		String language = languageCode;
		if (underscorePos > 0) {
			language = languageCode.substring(0, underscorePos);
		}
		return language;
	}

	public String createDocumentLinkTemplate(String url, Long userId, String language) throws IOException {
		// URL encoding leaves the mask's hyphens and capital letters unchanged, so the mask still
		// appears literally in the result for callers to replace with an entry id.
		String path = URLEncoder.encode(String.format("%s%s/%s", url, SERVICE_PATH, ENTRY_ID_MASK), "UTF8");
		String template = getTemplate();
		if (template.length() > 0) {
			return template.replaceAll("\\{src}", path)
					.replaceAll("\\{token}", getToken(userId))
					.replaceAll("\\{lang}", language);
		} else {
			return "";
		}
	}

	@Override
	public String createDocumentLinkTemplate(HttpServletRequest request) throws IOException {
		String portalURL = PortalUtil.getPortalURL(request);
		long userId = PortalUtil.getUserId(request);
		String language = getRequestLanguage(request);
		return createDocumentLinkTemplate(portalURL, userId, language);
	}

	private String getTemplate() {
		if (libreOfficeOnlineConfiguration != null) {
			String libreOfficePath = getUrl();
			String libreOfficeInterfacePath = libreOfficeOnlineConfiguration.libreOfficeOnlineIntefacePath();
			// The access_token_ttl is always fixed at 0, and {src}, {token} and {lang} are left
			// for the link methods to replace.
			return String.format("%s%s?WOPISrc={src}&access_token={token}&access_token_ttl=0&lang={lang}",
					libreOfficePath, libreOfficeInterfacePath);
		}
		return "";
	}

	private String getUrl() {
		String url = libreOfficeOnlineConfiguration.libreOfficeProxyUrl();
		// The proxy URL is used unless it is exactly the empty string, and only then does the base
		// URL apply.
		if ("".equals(url)) {
			url = libreOfficeOnlineConfiguration.libreOfficeOnlineBaseURL();
		}

		return url;
	}

	private String getToken(Long userId) {
		return libreOfficeTokenService.issueToken(userId);

	}

	@Activate
	protected void activate(Map<String, Object> properties) {
		libreOfficeOnlineConfiguration = ConfigurableUtil
				.createConfigurable(LibreOfficeOnlineConfiguration.class, properties);

	}

}
