/*
 * Handles the portlet's "/database/update" action. It forwards the request and response to
 * DataBaseUtils.update, then sets the render parameter tabs to "database" for the next render.
 */
package as.asac.asacutils.web.portlet.database;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.DataBaseUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

/**
 * The javax.portlet.name and mvc.command.name properties bind this command to the ASACUTILSWEB
 * portlet's "/database/update" action URL.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/database/update"
	},
	service = MVCActionCommand.class
)
public class DatabaseUpdateMVCActionCommand extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		
		DataBaseUtils.update(actionRequest, actionResponse);
		
		// Only set after update completes normally; an exception skips it.
		actionResponse.setRenderParameter("tabs","database");
	}
}
