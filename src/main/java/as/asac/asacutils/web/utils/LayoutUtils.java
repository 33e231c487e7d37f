/*
 * Bulk-edits pages of the current site from portlet action requests. replaceFriendlyURLs picks a
 * page set by plid: all public pages of the scope group, one page, or a page plus all its
 * descendants. It hands each page to _replaceLayoutURL, which substitutes text in every localized
 * friendly URL and, when updating, saves and reindexes the page. updateLayoutTemplateId picks
 * pages by group-scoped layoutId and level flags, or all pages of the public or private set, and
 * assigns a theme and a layout template to each one except the site's default page. Both methods
 * read an update flag; when it is false they only log the changes they would make.
 */
package as.asac.asacutils.web.utils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The Class LayoutUtils.
 */
public class LayoutUtils {

	/**
	 * Replace friendly URLs.
	 *
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 * @throws PortalException the portal exception
	 */
	public static void replaceFriendlyURLs(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {

		log.info("replaceFriendlyURLs");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// The Layout indexer is fetched once and passed down so each saved friendly URL change can
		// be reindexed.
		Indexer<Layout> indexer = IndexerRegistryUtil.getIndexer(Layout.class);

		long plid = ParamUtil.getLong(actionRequest, "plid");
		boolean childrenLayouts = ParamUtil.getBoolean(actionRequest, "childrenLayouts", false);
		String searchText = ParamUtil.getString(actionRequest, "searchText");
		String replaceText = ParamUtil.getString(actionRequest, "replaceText");
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);

		log.info("plid: " + plid);
		log.info("childrenLayouts: " + childrenLayouts);
		log.info("searchText: " + searchText);
		log.info("replaceText: " + replaceText);
		log.info("update: " + update);

		// A blank search text skips every branch, so nothing past the parameter logging happens.
		if (Validator.isNotNull(searchText)) {
			// A plid of -1 selects every page of the scope group, but only public ones, because
			// getLayouts is called with privateLayout false.
			if (plid == -1) {
				List<Layout> allLayouts = LayoutLocalServiceUtil.getLayouts(themeDisplay.getScopeGroupId(), false);
				if (allLayouts.size() > 0) {
					for (Layout curLayout : allLayouts) {
						if (Validator.isNotNull(curLayout)) {
							_replaceLayoutURL(curLayout, searchText, replaceText, update, indexer);
						}
					}
				}
			} else {
				// A plid of 0, which is what a missing parameter yields, fails this check and
				// changes nothing.
				if (Validator.isNotNull(plid)) {
					Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
					if (Validator.isNotNull(layout)) {
						if (childrenLayouts) {
							//Si es padre recibe true y hay que recorrer los hijos
							List<Layout> curChildrenLayouts = layout.getAllChildren();
										
							// The children list was read before the parent is changed;
							// getAllChildren returns descendants at every depth, and each is
							// handled after the parent.
							_replaceLayoutURL(layout, searchText, replaceText, update, indexer);
							
							if (curChildrenLayouts.size() > 0) {
								for (Layout curLayout : curChildrenLayouts) {
									if (Validator.isNotNull(curLayout)) {
										_replaceLayoutURL(curLayout, searchText, replaceText, update, indexer);
									}
								}
							}
						} else {
							// Without childrenLayouts only the chosen page is changed.
							_replaceLayoutURL(layout, searchText, replaceText, update, indexer);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Update layout template id.
	 *
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 * @throws PortalException the portal exception
	 * @throws SystemException the system exception
	 */
	public static void updateLayoutTemplateId(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		// The site's default page, found here, is left out of the theme and template update in the
		// loop below.
		long siteDefaultPlid = LayoutLocalServiceUtil.getDefaultPlid(groupId);
		List<Layout> layouts = new ArrayList<Layout>();

		// layoutId is the page id inside one page set, so privateLayout decides which set it is
		// looked up in, unlike plid in replaceFriendlyURLs.
		long layoutId = ParamUtil.getLong(actionRequest, "layoutId");
		String themeId = ParamUtil.getString(actionRequest, "themeId");
		String layoutTemplateId = ParamUtil.getString(actionRequest, "layoutTemplateId");
		boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout", false);
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
		boolean level1 = ParamUtil.getBoolean(actionRequest, "level1", false);
		boolean levelAll = ParamUtil.getBoolean(actionRequest, "levelAll", false);
		boolean updateAllLayouts = ParamUtil.getBoolean(actionRequest, "updateAllLayouts", false);

		log.info("layoutId: " + layoutId);
		log.info("themeId: " + themeId);
		log.info("layoutTemplateId: " + layoutTemplateId);
		log.info("privateLayout: " + privateLayout);
		log.info("update: " + update);
		log.info("level1: " + level1);
		log.info("levelAll: " + levelAll);
		log.info("updateAllLayouts: " + updateAllLayouts);

		// updateAllLayouts overrides layoutId and the level flags, taking every page of the chosen
		// public or private set.
		if (updateAllLayouts) {
			layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);

		} else {
			if (Validator.isNotNull(layoutId)) {

				Layout layout = LayoutLocalServiceUtil.fetchLayout(groupId, privateLayout, layoutId);

				if (Validator.isNotNull(layout)) {
					// With both level flags set, levelAll runs second and replaces the direct
					// children with all descendants; in either level case the page itself is not
					// included, while with neither flag only the page itself is listed.
					if (level1 || levelAll) {
						if (level1) {
							layouts = layout.getChildren();
						}
						if (levelAll) {
							layouts = layout.getAllChildren();
						}
					} else {
						layouts.add(layout);
					}
				}
			}
		}


		// If no page was found, the list stays empty and the loop does nothing.
		for (Layout layout : layouts) {
			// Both long values are boxed and compared by value, so the default page is skipped
			// even when updateAllLayouts includes it.
			if (ObjectUtils.equals(layout.getPlid(), siteDefaultPlid)) {
				continue;
			}
			// A blank themeId or layoutTemplateId leaves that setting as it was, so one request
			// can change just one of the two.
			if (Validator.isNotNull(themeId)) {
				layout.setThemeId(themeId);
			}

			if (Validator.isNotNull(layoutTemplateId)) {
				// The template id lives in the page's type settings under layout-template-id; the
				// properties are set back on the layout so the change is part of what updateLayout
				// stores.
				UnicodeProperties typeSettings = layout.getTypeSettingsProperties();
				typeSettings.setProperty("layout-template-id", layoutTemplateId);
				layout.setTypeSettingsProperties(typeSettings);
			}

			// The setters above change only the in-memory layout; only this call stores them, so
			// with update false nothing is saved.
			if (update) {
				layout = LayoutLocalServiceUtil.updateLayout(layout);
				log.info("layout [UPDATE] {layoutId: " + layout.getLayoutId() + ", friendlyURL:" + layout.getFriendlyURL() + "}");
			} else {
                log.info("layout [-] {layoutId: " + layout.getLayoutId() + ", friendlyURL:" + layout.getFriendlyURL() + "}");
            }

		}

		// The count includes the skipped default page if it was in the list.
		log.info("layouts: " + layouts.size());
	}

	/**
	 * Replace layout URL.
	 *
	 * @param layout the layout
	 * @param searchString the search string
	 * @param replaceString the replace string
	 * @param update the update
	 * @param indexer the indexer
	 * @throws PortalException the portal exception
	 */
	private static void _replaceLayoutURL(Layout layout, String searchString, String replaceString, boolean update, Indexer<Layout> indexer) throws PortalException {

		if (Validator.isNotNull(layout)) {

			// The map holds one friendly URL per locale, and each one is rewritten on its own.
			Map<Locale, String> layoutFriendlyURLMap = layout.getFriendlyURLMap();

			try {
				for (Map.Entry<Locale, String> friendlyURLEntry : layoutFriendlyURLMap.entrySet()) {

					String layoutFriendlyURL = layoutFriendlyURLMap.get(friendlyURLEntry.getKey());

					if (Validator.isNotNull(layoutFriendlyURL)) {

						// StringUtil.replace swaps every occurrence: with search old and replace
						// new, /old-news becomes /new-news. An unchanged result is skipped with no
						// log.
						String layoutFriendlyReplace = StringUtil.replace(layoutFriendlyURL, searchString, replaceString);

						if (!Objects.equals(layoutFriendlyURL, layoutFriendlyReplace)) {
							if (update) {
								// The locale's toString, such as en_US, serves as the language id;
								// the returned layout replaces the local one, so later locales and
								// the reindex work on the saved state.
								layout = LayoutLocalServiceUtil.updateFriendlyURL(layout.getUserId(), layout.getPlid(), layoutFriendlyReplace, friendlyURLEntry.getKey().toString());

								indexer.reindex(layout);
								log.info("layout[UPDATE] { plid: " + layout.getPlid() + ", layoutFriendlyURL: " + layoutFriendlyURL + ", newLayoutFriendlyURL: " + layoutFriendlyReplace + ", locale: " + friendlyURLEntry.getKey().getDisplayName() + " }");

							} else {
								log.info("layout[-] { plid: " + layout.getPlid() + ", layoutFriendlyURL: " + layoutFriendlyURL + ", newLayoutFriendlyURL: " + layoutFriendlyReplace + ", locale: " + friendlyURLEntry.getKey().getDisplayName() + " }");
							}
						}
					}
				}
			} catch (Exception e) {
				// The error is logged and swallowed, so the remaining locales of this page are
				// skipped but the caller goes on with the next page.
				log.error(e);
			}
		}
	}

	/** The log. */
	private static Log log = LogFactoryUtil.getLog(LayoutUtils.class);
}
