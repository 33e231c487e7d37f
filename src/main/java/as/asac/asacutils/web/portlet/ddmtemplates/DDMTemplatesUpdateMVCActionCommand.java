/*
 * Replaces text inside template scripts through DDMTemplateUtils.updateTemplates and returns the
 * next render to the templates tab.
 */
package as.asac.asacutils.web.portlet.ddmtemplates;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.DDMTemplateUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Runs for action URLs named /ddmtemplates/update on the ASACUTILSWEB portlet only.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/ddmtemplates/update"
	},
	service = MVCActionCommand.class
)
public class DDMTemplatesUpdateMVCActionCommand extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {

		// currentText is replaced by newText only when update=true; templateId picks one template,
		// -1 all ordinary templates, and 0 with adt=true the display templates.
		DDMTemplateUtils.updateTemplates(actionRequest, actionResponse);

		// Reached only when the helper returns without throwing; view.jsp branches on tabs.
		actionResponse.setRenderParameter("tabs", "templates");
	}
}
