/*
 * Handles the "/layouts/replace/friendlyurl" action. The request and response go unchanged to
 * LayoutUtils.replaceFriendlyURLs, after which tabs=pages is passed to the render phase.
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
 * Registered immediately for the ASACUTILSWEB portlet under the "/layouts/replace/friendlyurl"
 * command name that action URLs must carry.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/layouts/replace/friendlyurl"
	},
	service = MVCActionCommand.class
)
public class LayoutsReplaceFriendlyURLMVCActionCommand
	extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		
		LayoutUtils.replaceFriendlyURLs(actionRequest, actionResponse);
		
		// Uses "pages", not "layouts", as the value for this command group. It is set only if
		// replaceFriendlyURLs returns without throwing.
		actionResponse.setRenderParameter("tabs","pages");
	}
}
