/*
 * Registers a child category under Site Administration whose key the portlet's panel app uses,
 * with order 800 placing it among the sibling categories.
 */
package as.asac.asacutils.web.portlet.panel.category;

import as.asac.asacutils.web.constants.AsacUtilsWebPortletKeys;

import com.liferay.application.list.BasePanelCategory;
import com.liferay.application.list.PanelCategory;
import com.liferay.application.list.constants.PanelCategoryKeys;

import java.util.Locale;

import org.osgi.service.component.annotations.Component;

/**
 * The site apps category of the Site Administration menu, where AsactUtilsPortletPanelApp lands.
 */
@Component(
	immediate = true,
	property = {
		"panel.category.key=" + PanelCategoryKeys.SITE_ADMINISTRATION,
		"panel.category.order:Integer=800"
	},
	service = PanelCategory.class
)
public class SiteAppsPanelCategory extends BasePanelCategory {

	@Override
	public String getKey() {
		// The key is shared through the constants class so the panel app and this category name
		// the same category; the tests read it back as site_administration.site-apps.
		return AsacUtilsWebPortletKeys.PANEL_CATEGORY;
	}

	@Override
	public String getLabel(Locale locale) {
		// A fixed English label, returned the same for every locale passed in.
		return "Site apps";
	}

}
