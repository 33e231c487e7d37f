/*
 * Answers a resource request with the templates of a structure by passing request and response to
 * DDMTemplateUtils.getTemplates, which writes the response body itself.
 */
package as.asac.asacutils.web.portlet.ddmtemplates;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.DDMTemplateUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCResourceCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Serves resource URLs named /ddmtemplates/templates on the ASACUTILSWEB portlet only.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/ddmtemplates/templates"
	},
	service = MVCResourceCommand.class
)
public class DDMTemplatesGetTemplatesMVCResourceCommand extends BaseMVCResourceCommand {

	@Override
	protected void doServeResource(
			ResourceRequest resourceRequest, ResourceResponse resourceResponse)
		throws Exception {

		// In the tests, structureId=30001 gives a JSON body whose templates array lists two
		// entries with name and uuid, while an unknown structureId gives an empty body.
		DDMTemplateUtils.getTemplates(resourceRequest, resourceResponse);
	}
}
