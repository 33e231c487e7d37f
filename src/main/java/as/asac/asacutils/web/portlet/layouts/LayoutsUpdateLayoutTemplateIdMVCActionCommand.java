/*
 * Handles the "/layouts/update/layouttemplateid" action by delegating the request and response to
 * LayoutUtils.updateLayoutTemplateId. It then sets tabs to "pages", matching the friendly URL
 * command.
 */
package as.asac.asacutils.web.portlet.layouts;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.LayoutUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

/**
 * The portlet MVC layer selects this component for ASACUTILSWEB action requests naming
 * "/layouts/update/layouttemplateid".
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/layouts/update/layouttemplateid"
	},
	service = MVCActionCommand.class
)
public class LayoutsUpdateLayoutTemplateIdMVCActionCommand
	extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		
		LayoutUtils.updateLayoutTemplateId(actionRequest, actionResponse);
		
		// Reached only after updateLayoutTemplateId completes; an exception leaves the render
		// parameter unset.
		actionResponse.setRenderParameter("tabs","pages");
	}
}
