/*
 * Serves the "/documents/documentspermissions" action of the portlet. All the work is delegated to
 * DocumentsUtils.documentsPermissions with the raw request and response, after which the render
 * phase receives tabs=documents.
 */
package as.asac.asacutils.web.portlet.documents;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.DocumentsUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

/**
 * The portlet MVC framework dispatches action requests carrying this command name, for the
 * ASACUTILSWEB portlet, to this component.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/documents/documentspermissions"
	},
	service = MVCActionCommand.class
)
public class DocumentsPermissionsMVCActionCommand extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		
		DocumentsUtils.documentsPermissions(actionRequest, actionResponse);
		
		// Set after the delegate call, so a thrown exception leaves it unset.
		actionResponse.setRenderParameter("tabs","documents");
	}
}
