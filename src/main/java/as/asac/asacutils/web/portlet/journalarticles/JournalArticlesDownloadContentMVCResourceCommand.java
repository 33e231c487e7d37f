/*
 * Streams the stored content of a web content article as a download by passing request and
 * response to JournalUtils.downloadArticleContent.
 */
package as.asac.asacutils.web.portlet.journalarticles;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;
import as.asac.asacutils.web.utils.JournalUtils;

import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCResourceCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Serves resource URLs named /journalarticles/download on the ASACUTILSWEB portlet only.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"mvc.command.name=/journalarticles/download"
	},
	service = MVCResourceCommand.class
)
public class JournalArticlesDownloadContentMVCResourceCommand extends BaseMVCResourceCommand {

	@Override
	protected void doServeResource(
			ResourceRequest resourceRequest, ResourceResponse resourceResponse)
		throws Exception {

		// The helper sets a Content-Disposition attachment header with an xml file name and writes
		// the content as the body; for an unknown articleId the body is a single not-found line
		// with the id HTML-escaped.
		JournalUtils.downloadArticleContent(resourceRequest, resourceResponse);
	}
}
