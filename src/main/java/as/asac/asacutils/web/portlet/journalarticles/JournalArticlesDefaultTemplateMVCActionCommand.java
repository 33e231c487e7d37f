/*
 * Serves the "/journalarticles/defaulttemplate" action. It passes the action request and response
 * unchanged to JournalUtils.updateArticlesDefaultTemplate, then hands tabs=journalarticles to the
 * following render, the same value the other journal article commands use.
 */
package as.asac.asacutils.web.portlet.journalarticles;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.JournalUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Registered at activation as the ASACUTILSWEB portlet's handler for the
 * "/journalarticles/defaulttemplate" command name.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/journalarticles/defaulttemplate"
	},
	service = MVCActionCommand.class
)
public class JournalArticlesDefaultTemplateMVCActionCommand
	extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {

		JournalUtils.updateArticlesDefaultTemplate(
			actionRequest, actionResponse);

		// Reached only if the update call does not throw.
		actionResponse.setRenderParameter("tabs", "journalarticles");
	}
}
