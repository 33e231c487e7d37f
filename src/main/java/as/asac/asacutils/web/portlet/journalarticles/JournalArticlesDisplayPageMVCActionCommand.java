/*
 * Serves the "/journalarticles/displaypage" action by delegating request and response to
 * JournalUtils.updateArticlesDisplayPage. Afterwards it sets tabs to "journalarticles" for the
 * render phase, as the other journal article commands do.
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
 * The command name property is the key the portlet matches against incoming action requests to
 * pick this class.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/journalarticles/displaypage"
	},
	service = MVCActionCommand.class
)
public class JournalArticlesDisplayPageMVCActionCommand
	extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {

		JournalUtils.updateArticlesDisplayPage(actionRequest, actionResponse);

		// Skipped whenever updateArticlesDisplayPage throws, since it follows that call.
		actionResponse.setRenderParameter("tabs", "journalarticles");
	}
}
