/*
 * Handles the portlet's /logs/addLogLevel action by passing the request and response to
 * LogUtils.addLogLevel. It then sets the tabs render parameter to logs, so the render after the
 * action shows the logs tab again.
 */
package as.asac.asacutils.web.portlet.logs;

import as.asac.asacutils.web.utils.LogUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true, property = { "javax.portlet.name=as_asac_asacutils_web_AsacUtilsWebPortlet",
		"mvc.command.name=/logs/addLogLevel" }, service = MVCActionCommand.class)
public class LogsMVCActionCommand extends BaseMVCActionCommand {
	// Runs only for actions posted under the command name registered above, and any exception from
	// LogUtils propagates out unchanged.
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		LogUtils.addLogLevel(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "logs");
	}
}
