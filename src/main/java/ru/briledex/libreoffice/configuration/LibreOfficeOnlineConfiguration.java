/*
 * Declares the module's OSGi metatype configuration: the LibreOffice Online server's base URL, an
 * optional proxy URL and the path of the editor page. All three are optional and have defaults.
 */
package ru.briledex.libreoffice.configuration;

import aQute.bnd.annotation.metatype.Meta;

@Meta.OCD(id = "ru.briledex.libreoffice.configuration.LibreOfficeOnlineConfiguration")
public interface LibreOfficeOnlineConfiguration {

	@Meta.AD(deflt = "http://localhost:9980", required = false)
	String libreOfficeOnlineBaseURL();

	@Meta.AD(deflt = "", required = false)
	String libreOfficeProxyUrl();

	@Meta.AD(deflt = "/loleaflet/dist/loleaflet.html", required = false)
	String libreOfficeOnlineIntefacePath();

}
