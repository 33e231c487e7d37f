package as.asac.asacutils.web.portlet;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import javax.portlet.Portlet;

import org.osgi.service.component.annotations.Component;

/**
 * The administration utilities portlet. It is opened from the Site Administration panel, so it is
 * kept out of the widget categories.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=category.hidden",
		"javax.portlet.display-name=ASAC Utils",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + AsacUtilsWebPortletKeys.ASACUTILSWEB,
		"javax.portlet.security-role-ref=administrator"
	},
	service = Portlet.class
)
public class AsacUtilsWebPortlet extends MVCPortlet {
}
