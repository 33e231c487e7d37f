/*
 * Handles "/journalarticles/duplicate" for the portlet. It passes the action request and response
 * straight to JournalUtils.duplicateJournalArticles and then gives the render phase
 * tabs=journalarticles.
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
 * Bound immediately, as an MVCActionCommand, to the ASACUTILSWEB portlet name and the
 * "/journalarticles/duplicate" command.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/journalarticles/duplicate"
	},
	service = MVCActionCommand.class
)
public class JournalArticlesDuplicateMVCActionCommand
	extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		
		JournalUtils.duplicateJournalArticles(actionRequest, actionResponse);
		
		// Applied only after duplicateJournalArticles returns normally; an exception propagates
		// out of doProcessAction first.
		actionResponse.setRenderParameter("tabs","journalarticles");
	}
}
