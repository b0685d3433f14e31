/*
 * Intercepts the /updateTable resource request of a document-table portlet, registered with
 * ranking 100. It stores a LibreOffice Online URL template as a request attribute, then hands the
 * request to the original command for that portlet.
 */
package ru.briledex.libreoffice.portlet.action;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.util.PortalUtil;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.libreoffice.service.LibreOfficeLinkCreator;

@Component(
        immediate = true,
        property = {
                "javax.portlet.name=ru_briledex_document_table_web_portlet_DocumentTablePortlet",
                "mvc.command.name=/updateTable",
                "service.ranking:Integer=100"
        },
        service = MVCResourceCommand.class
)
public class DocumentTableWebMVCResourceCommand implements MVCResourceCommand {

    private static final Log LOG = LogFactoryUtil.getLog(DocumentTableWebMVCResourceCommand.class);

    // The filter also names the exact component, so this reference binds the original command
    // rather than this class, which is registered under the same command and portlet names.
    @Reference(
            target = "("
                    + "&(mvc.command.name=/updateTable)"
                    + "(javax.portlet.name=ru_briledex_document_table_web_portlet_DocumentTablePortlet)"
                    + "(component.name=ru.briledex.document.table.web.portlet.DocumentTableMVCResourceCommand)"
                    + ")"
    )
    protected MVCResourceCommand documentTableWebResourceCommand;

    @Reference
    private LibreOfficeLinkCreator linkCreator;

    @Override
    public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
        // The template is built from the underlying servlet request, not the portlet request.
        HttpServletRequest request = PortalUtil.getHttpServletRequest(resourceRequest);
        try {
            String libreOfficeOnlineUrlTemplate = linkCreator.createDocumentLinkTemplate(request);
            resourceRequest.setAttribute("libreOfficeOnlineUrlTemplate", libreOfficeOnlineUrlTemplate);
        } catch (IOException ex) {
            // A failure is only logged, and the delegate still runs without the
            // "libreOfficeOnlineUrlTemplate" attribute.
            LOG.error(ex);
        }
        // The delegate's result is returned unchanged.
        return documentTableWebResourceCommand.serveResource(resourceRequest, resourceResponse);
    }

}
