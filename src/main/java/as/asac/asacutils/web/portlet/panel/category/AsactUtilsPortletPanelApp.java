/*
 * Registers the utilities portlet as an entry in the site administration site-apps panel category,
 * ordered at 999, and shows it only to company administrators. OSGi injects the portlet through a
 * reference filtered on the same portlet name that getPortletId returns, so the two strings must
 * stay identical.
 */
package as.asac.asacutils.web.portlet.panel.category;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, property = { "panel.app.order:Integer=999",
		"panel.category.key=site_administration.site-apps" }, service = PanelApp.class)
public class AsactUtilsPortletPanelApp extends BasePanelApp {
	// Visibility depends only on whether the user administers the company that owns the group, so
	// site-level roles alone never reveal the entry.
	public boolean isShow(PermissionChecker permissionChecker, Group group) throws PortalException {
		return permissionChecker.isCompanyAdmin(group.getCompanyId());
	}

	@Override
	public String getPortletId() {
		return "as_asac_asacutils_web_AsacUtilsWebPortlet";
	}

	@Override
	public Portlet getPortlet() {
		return _portlet;
	}

	// This reference is mandatory by default, so the component does not activate until a Portlet
	// with this name is registered.
	@Reference(target = "(javax.portlet.name=as_asac_asacutils_web_AsacUtilsWebPortlet)")
	private Portlet _portlet;
}
