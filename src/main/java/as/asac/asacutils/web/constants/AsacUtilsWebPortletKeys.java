/*
 * Holds the portlet name that every action command registers against, plus a panel category key.
 */
package as.asac.asacutils.web.constants;

public class AsacUtilsWebPortletKeys {

	public static final String ASACUTILSWEB = "as_asac_asacutils_web_AsacUtilsWebPortlet";
	public static final String PANEL_CATEGORY = "site_administration.site-apps";
}
