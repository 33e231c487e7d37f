/*
 * Static helpers behind portlet actions and resources that bulk-edit Liferay web content articles:
 * copying an article many times, downloading its stored content as an XML file, searching with an
 * optional find-and-replace, assigning display pages and re-linking articles to a structure
 * template. Each public handler reads the ThemeDisplay and its parameters from the portlet
 * request, runs service queries in the scope group (some also touch the company group or every
 * site), and writes changes only when the "update" flag is true. The search handler returns its
 * matches through the "articles" request attribute. The only state held across calls is the
 * logger.
 */
package as.asac.asacutils.web.utils;

import com.liferay.asset.display.page.constants.AssetDisplayPageConstants;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no instance state; every method is static and works on the request it is given plus
 * Liferay services.
 */
public class JournalUtils {
	
	/**
	 * Shared by all handlers to trace parameters and each article they touch.
	 */
	private static Log _log = LogFactoryUtil.getLog(JournalUtils.class);

	/**
	 * Makes "total" copies of the article named by articleId in the scope group and gives each
	 * copy the source title in the user's locale plus a space and its index. For example, total=3
	 * and the title "News" give "News 1", "News 2" and "News 3". A missing article or a total of 0
	 * or less creates nothing.
	 */
	public static void duplicateJournalArticles(ActionRequest request, ActionResponse response) throws PortalException, SystemException {

		_log.info("duplicateJournalArticles");
		
		// The portal must have set the THEME_DISPLAY attribute, since the handler reads scope,
		// user and locale from it.
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY); //$NON-NLS-1$
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(groupId);

		String articleId = ParamUtil.getString(request, "articleId"); //$NON-NLS-1$
		int total = ParamUtil.getInteger(request, "total"); //$NON-NLS-1$
		
		// Returns null when the id is unknown, which the next check handles.
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		
		if (Validator.isNotNull(journalArticle)) {
			
			// With autoArticleId true and a blank new id, copyArticle generates a fresh article id
			// on each pass, so the copies do not collide with each other or with the source.
			boolean autoArticleId = true;
			// Every copy is taken from the exact version that was fetched, not from any version
			// created later.
			double version = journalArticle.getVersion();
			String newArticleId = StringPool.BLANK;
			
			JournalArticle clone;
			String title;
			Map<Locale, String> titleMap;
			
			for (int i = 1; i <= total; i++) {
				
				clone = JournalArticleLocalServiceUtil.copyArticle(userId, groupId, journalArticle.getArticleId(), newArticleId, autoArticleId, version);
				// A new map is built on each pass, and only the request locale gets the numbered
				// title.
				titleMap = new HashMap<>();
				title = journalArticle.getTitle(locale) + StringPool.SPACE + i;
				titleMap.put(locale, title);
				
				clone.setTitleMap(titleMap);
				// copyArticle has already saved the clone, so this second save is what stores the
				// new title.
				JournalArticleLocalServiceUtil.updateJournalArticle(clone);
				
				_log.info("Creando articulo: (" + i + " de " + total + ")");
			}
		}
	}
	
	/**
	 * Sends the article's raw stored content as a downloadable file named from its URL title and
	 * its version without the dot. For example, urlTitle "my-news" at version 1.1 gives
	 * "my-news-11.xml". An unknown id produces a plain text message instead of a file.
	 */
	public static void downloadArticleContent(ResourceRequest request, ResourceResponse response) {

		_log.info("downloadArticleContent");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(request);
		HttpServletResponse httpServletResponse = PortalUtil.getHttpServletResponse(response);
		
		String articleId = ParamUtil.getString(request, "articleId"); //$NON-NLS-1$
		_log.info("articleId: " + articleId);
		
		try {
			
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);

			if (Validator.isNotNull(journalArticle)) {

				// TITULO
				String urlTitle = journalArticle.getUrlTitle();
				// VERSION
				String version = String.valueOf(journalArticle.getVersion());
				// NOMBRE DEL ARCHIVO
				String fileName = urlTitle + StringPool.DASH + StringUtil.replace(version, StringPool.PERIOD, StringPool.BLANK) + StringPool.PERIOD + "xml";
				
				// CONTENIDO
				String content = journalArticle.getContent();
				// TIPO MIME
				String mimeType = MimeTypesUtil.getContentType(fileName);
				
				// The MIME type comes from the ".xml" extension of the built file name, and the
				// bytes are the content string as stored.
				ServletResponseUtil.sendFile(httpServletRequest, httpServletResponse, fileName, content.getBytes(), mimeType);
			} else {
				PrintWriter writer = response.getWriter();
				// The id is HTML-escaped before it is echoed back in the message.
				writer.println("JournalArticle [NOT-FOUNT] {articleId: " + HtmlUtil.escape(articleId) + "}");
				writer.flush();
			}
		} catch (IOException e) {
			// I/O errors are only logged and not rethrown, so the caller sees the handler finish
			// normally.
			_log.error(e);
		}
	}
	
	/**
	 * Finds articles in one of two modes and stores the matches in the "articles" request
	 * attribute. A direct lookup by articleId is used when keywords are empty, or when replace is
	 * on with an articleId, and text, structureId, categories and resolved tags are all empty.
	 * Every other combination runs an asset query. Either mode can replace text in the content and
	 * save a new version, but only when update is true.
	 */
	public static void searchJournalArticles(ActionRequest request, ActionResponse response) {

		_log.info("searchJournalArticles");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		
		List<AssetVocabulary> vocabularies = new ArrayList<>();
		List<JournalArticle> results = new ArrayList<>();
		// Used after each saved replacement so search results reflect the new content.
		Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
		
		String articleId = ParamUtil.getString(request, "articleId"); //$NON-NLS-1$
		String keywords = ParamUtil.getString(request, "keywords"); //$NON-NLS-1$
		String text = ParamUtil.getString(request, "text"); //$NON-NLS-1$
		String structureKey = ParamUtil.getString(request, "structureKey"); //$NON-NLS-1$
		long structureId = ParamUtil.getLong(request, "structureId"); //$NON-NLS-1$
		// These base ids are later joined by the per-vocabulary "assetCategoryIds_<vocabularyId>"
		// parameters.
		long[] assetCategoryIds = ParamUtil.getLongValues(request, "assetCategoryIds"); //$NON-NLS-1$
		String[] assetTagNames = ParamUtil.getStringValues(request, "assetTagNames"); //$NON-NLS-1$
		boolean update = ParamUtil.getBoolean(request, "update"); //$NON-NLS-1$
		boolean replace = ParamUtil.getBoolean(request, "replace"); //$NON-NLS-1$
		String replaceText = ParamUtil.getString(request, "replaceText"); //$NON-NLS-1$

		try {

			// Built from the request and passed to every updateArticle call below.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), request);

			// CARGAMOS LOS TAXONOMIAS DE CATEGORIAS
			vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));
			// Reading vocabularies from both the site and the company group means category pickers
			// for global vocabularies are read as well.
			vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getCompanyGroupId()));

			// CATEGORIAS
			for (AssetVocabulary assetVocabulary : vocabularies) {
				// ArrayUtil.append concatenates and does not remove duplicates. For example, [5]
				// plus assetCategoryIds_10=[7,8] gives [5,7,8].
				assetCategoryIds = ArrayUtil.append(assetCategoryIds, GetterUtil.getLongValues(ParamUtil.getParameterValues(request, "assetCategoryIds_" + assetVocabulary.getVocabularyId())));
			}
			
			// Tags are looked up by name in the scope group only, and unknown names are dropped.
			// If no name resolves, the search counts as having no tag filter.
			long[] allTagIds = new long[0];
			
			// ETIQUETAS
			for (String assetTagName : assetTagNames) {
				AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(groupId, assetTagName);
				if (Validator.isNotNull(assetTag)) {
					allTagIds = ArrayUtil.append(allTagIds, assetTag.getTagId());
				}
			}

			_log.info("articleId: " + articleId);
			_log.info("keywords: " + keywords);
			_log.info("structureId: " + structureId);
			_log.info("structureKey: " + structureKey);
			_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
			_log.info("assetTagNames: " + StringUtil.merge(assetTagNames));
			_log.info("update: " + update);
			_log.info("replace: " + replace);
			_log.info("replaceText: " + replaceText);

			// Validator treats a long of 0 as null, so structureId 0 means no structure filter.
			// For example, articleId "A1" with replace on and keywords "foo" takes this branch.
			// The same keywords with replace off take the asset query instead.
			if ((!Validator.isNotNull(keywords) || (replace && Validator.isNotNull(articleId))) && !Validator.isNotNull(text) && !Validator.isNotNull(structureId) && ArrayUtil.isEmpty(assetCategoryIds) && ArrayUtil.isEmpty(allTagIds)) {

				// ID UNICO DE ARTICULO
				if (Validator.isNotNull(articleId)) {

					// STATUS_ANY returns the newest version whatever its workflow status, drafts
					// included.
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(groupId, articleId, WorkflowConstants.STATUS_ANY);

					if (Validator.isNotNull(journalArticle)) {

						// SUSTITUIR
						if (replace && Validator.isNotNull(keywords) && Validator.isNotNull(replaceText)) {

							// With update false the run is a dry run: the article is only logged,
							// but it is still added to the results.
							if (update) {

								String content = journalArticle.getContent();

								_log.info("JournalArticle [UPDATE] {articleId" + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");

								// StringUtil.replace swaps every literal occurrence, not a regex
								// match. For example, "foo x foo" with "foo" to "bar" becomes "bar
								// x bar". The result is saved against the fetched version and the
								// index is refreshed.
								content = StringUtil.replace(content, keywords, replaceText);

								// ACTUALIZAR ARTICULO
								JournalArticleLocalServiceUtil.updateArticle(userId, journalArticle.getGroupId(), journalArticle.getFolderId(), journalArticle.getArticleId(),
										journalArticle.getVersion(), content, serviceContext);
								// ACTUALIZAR INDEXADO
								indexer.reindex(journalArticle);

							} else {

								_log.info("JournalArticle [-] {articleId" + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
							}
						}

						results.add(journalArticle);
					}
				}

			} else {
				
				// Limits the query to journal article assets in the scope group.
				AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
				assetEntryQuery.setGroupIds(new long[] { groupId });
				assetEntryQuery.setClassName(JournalArticle.class.getName());

				if (Validator.isNotNull(structureId)) {
					// For journal articles the asset class type is the structure id, so this
					// filters by structure.
					assetEntryQuery.setClassTypeIds(new long[] { structureId });
				}

				// Categories and tags are set as "all" filters, so an entry must carry every given
				// id.
				assetEntryQuery.setAllCategoryIds(assetCategoryIds);
				assetEntryQuery.setAllTagIds(allTagIds);
				
				if (Validator.isNotNull(keywords)) {
					// Keywords are passed as one whole string and are not split into separate
					// words.
					assetEntryQuery.setAllKeywords(new String[] { keywords });
				}

				// BUSQUEDA DE ASSETS
				List<AssetEntry> assets = AssetEntryServiceUtil.getEntries(assetEntryQuery);
				_log.info("assets: " + assets.size());

				for (AssetEntry asset : assets) {

					// An article asset's classPK is its resource primary key, so this loads the
					// newest version of that article.
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(asset.getClassPK());

					if (Validator.isNotNull(journalArticle)) {

						// FILTRO POR ID DE ARTICULO
						if (Validator.isNotNull(articleId) && !Objects.equals(journalArticle.getArticleId(), articleId)) {
							continue;
						}
						// BUSQUEDA DE TEXTO
						if (Validator.isNotNull(text) && journalArticle.getContent().indexOf(text) == -1) {
							continue;
						}

						// SUSTITUIR
						if (replace && Validator.isNotNull(text) && Validator.isNotNull(replaceText)) {

							if (update) {

								String content = journalArticle.getContent();

								_log.info("JournalArticle [UPDATE] {articleId" + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");

								content = StringUtil.replace(content, text, replaceText);

								// ACTUALIZAR ARTICULO
								JournalArticleLocalServiceUtil.updateArticle(userId, journalArticle.getGroupId(), journalArticle.getFolderId(), journalArticle.getArticleId(),
										journalArticle.getVersion(), content, serviceContext);
								// ACTUALIZAR INDEXADO
								indexer.reindex(journalArticle);

							} else {

								_log.info("JournalArticle [-] {articleId" + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}");
							}
						}

						// Every article that passes the filters is returned, whether or not it was
						// changed.
						results.add(journalArticle);
					}
				}
			}

		} catch (PortalException e) {
			// Matches gathered before the failure are still set on the request below.
			_log.error(e);
		}

		if (_log.isDebugEnabled()) {
			for (JournalArticle article : results) {
				_log.debug(article.getUrlTitle());
			}
		}

		// The page that renders the results reads them from this attribute.
		request.setAttribute("articles", results);
	}
	
	/**
	 * Collects the newest version of every article in the scope group that has the given structure
	 * and all the given categories, then points each one at a display target. The target is either
	 * the layout given by plid or a page template entry. With update true, it writes the layout
	 * UUID to the asset entry and the article, and creates or updates the article's display page
	 * entry. Otherwise it only logs.
	 */
	public static void updateArticlesDisplayPage(ActionRequest request, ActionResponse response) throws PortalException, SystemException {

		_log.info("updateArticlesDisplayPage");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY); //$NON-NLS-1$
		String portletId = (String) request.getAttribute(WebKeys.PORTLET_ID); //$NON-NLS-1$
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);
		// An empty context, used only when a new display page entry is added.
		ServiceContext serviceContext = new ServiceContext();

		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		long structureId = ParamUtil.getLong(request, "structureId"); //$NON-NLS-1$
		long[] assetCategoryIds = ParamUtil.getLongValues(request, "assetCategoryIds"); //$NON-NLS-1$
		boolean update = ParamUtil.getBoolean(request, "update"); //$NON-NLS-1$
		long plid = ParamUtil.getLong(request, "plid"); //$NON-NLS-1$
		// 0 means no page template was chosen, and the layout from plid is used instead.
		long layoutPageTemplateEntryId = ParamUtil.getLong(request, "layoutPageTemplateEntryId", 0); //$NON-NLS-1$
		
		_log.info("INICIO");
		
		_log.info("structureId: " + structureId);
		_log.info("update: " + update);
		_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
		_log.info("plid: " + plid);
		_log.info("layoutPageTemplateEntryId: " + layoutPageTemplateEntryId);
		
		// Null when plid is 0 or unknown.
		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		
		List<JournalArticle> journalArticles = new ArrayList<>();
		List<AssetVocabulary> vocabularies = new ArrayList<>();

		// CARGAMOS LOS TAXONOMIAS DE CATEGORIAS
		vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));
		vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getCompanyGroupId()));
		
		// CATEGORIAS
		for (AssetVocabulary assetVocabulary : vocabularies) {
			assetCategoryIds = ArrayUtil.append(assetCategoryIds, GetterUtil.getLongValues(ParamUtil.getParameterValues(request, "assetCategoryIds_" + assetVocabulary.getVocabularyId())));
		}
		
		AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
		assetEntryQuery.setGroupIds(new long[] { groupId });
		assetEntryQuery.setClassName(JournalArticle.class.getName());
		assetEntryQuery.setClassTypeIds(new long[] { structureId });
		assetEntryQuery.setAllCategoryIds(assetCategoryIds);
		
		// BUSQUEDA DE ASSETS
		List<AssetEntry> assetEntries = AssetEntryServiceUtil.getEntries(assetEntryQuery);
		
		// CARGAMOS LOS ARTICULOS
		for (AssetEntry assetEntry : assetEntries) {
			// N+1
			JournalArticle journalArticleLatest = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntry.getClassPK());
			// Assets whose article can no longer be found are skipped.
			if (Validator.isNotNull(journalArticleLatest)) {
				journalArticles.add(journalArticleLatest);
			}
		}
		
		// Stays TYPE_SPECIFIC unless a default page template is chosen below.
		int assetDisplayPageType = AssetDisplayPageConstants.TYPE_SPECIFIC;
		String layoutUuid = StringPool.BLANK;
		
		// A layout is used only when no template id is given. For example, plid=5 and template 0
		// give that layout's UUID with TYPE_SPECIFIC. Template 12, when it is the default
		// template, gives a blank UUID with TYPE_DEFAULT. When it is not the default, the UUID is
		// blank and the type stays TYPE_SPECIFIC.
		if (Validator.isNotNull(layout) && Validator.isNull(layoutPageTemplateEntryId)) {
			
			layoutUuid = layout.getUuid();
			
		} else {
			
			LayoutPageTemplateEntry layoutPageTemplateEntry = LayoutPageTemplateEntryLocalServiceUtil.fetchLayoutPageTemplateEntry(layoutPageTemplateEntryId);
			
			if (Validator.isNotNull(layoutPageTemplateEntry) && layoutPageTemplateEntry.isDefaultTemplate()) {
				// Cuando se selecciona una plantilla por defecto, esto es el tipo de la "página de visualización"
				assetDisplayPageType = AssetDisplayPageConstants.TYPE_DEFAULT;
			}
		}
		
		_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
		_log.info("assetEntries: " + assetEntries.size());
		_log.info("layoutUuid: " + layoutUuid);
		
		// Nothing is written when neither a layout UUID nor a template id was resolved, for
		// example when plid and template id are both 0.
		if (Validator.isNotNull(layoutUuid) || Validator.isNotNull(layoutPageTemplateEntryId)) {
			for (JournalArticle journalArticle : journalArticles) {
				// ESTABLECER PAGINA DE VISUALIZACION
				if (update) {
					
					_log.info("journalArticle [UPDATE] {urlTitle: " + journalArticle.getUrlTitle() + "}");
					
					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
					// When a template is chosen, layoutUuid is blank, so this clears any layout
					// link left from an earlier run.
					assetEntry.setLayoutUuid(layoutUuid);
					
					AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);

					journalArticle.setLayoutUuid(layoutUuid);
					JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
					
					// Display page entries are keyed by group, class and resource primary key.
					// This lookup decides whether to add a new entry or update the existing one,
					// so each article ends up with a single entry.
					AssetDisplayPageEntry assetDisplayPageEntry = AssetDisplayPageEntryLocalServiceUtil.fetchAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId,
							journalArticle.getResourcePrimKey());
					
					if (Validator.isNull(assetDisplayPageEntry)) {
						
						AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(userId, journalArticle.getGroupId(), classNameId,
								journalArticle.getResourcePrimKey(), layoutPageTemplateEntryId, assetDisplayPageType, serviceContext);
						
					} else {
					
						AssetDisplayPageEntryLocalServiceUtil.updateAssetDisplayPageEntry(assetDisplayPageEntry.getAssetDisplayPageEntryId(), layoutPageTemplateEntryId, assetDisplayPageType);
					}
					
				} else {
					
					_log.info("journalArticle [-] {urlTitle: " + journalArticle.getUrlTitle() + "}");
				}
			}
		}
		
		_log.info("FIN");
	}
	
	/**
	 * Resolves templateId and its structure, then applies the template to the current site when
	 * scope is "group", or to every site of the company otherwise. With setAsDefault it marks the
	 * template as the structure's default. Without it, it re-links the structure's articles to
	 * that template. Finally, with update, it deletes the templates listed in deleteTemplateIds.
	 * If the template or its structure cannot be found, nothing happens.
	 */
	public static void updateArticlesDefaultTemplate(ActionRequest request, ActionResponse response) throws PortalException, SystemException {

		_log.debug("updateArticlesDefaultTemplate ");

		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		Locale locale = themeDisplay.getLocale();

		boolean update = ParamUtil.getBoolean(request, "update"); //$NON-NLS-1$
		boolean setAsDefault = ParamUtil.getBoolean(request, "setAsDefault"); //$NON-NLS-1$
		long templateId = ParamUtil.getLong(request, "templateId"); //$NON-NLS-1$
		String scope = ParamUtil.getString(request, "scope"); //$NON-NLS-1$
		String[] deleteTemplateIds = ParamUtil.getStringValues(request, "deleteTemplateIds"); //$NON-NLS-1$

		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
		// A structure template's classPK is the id of its structure.
		DDMStructure ddmStructure = Validator.isNotNull(ddmTemplate) ? DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK()) : null;
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		
		_log.debug("ddmStructure: " + (Validator.isNotNull(ddmStructure) ? ddmStructure.getStructureId() : null));
		_log.debug("ddmTemplate: " + (Validator.isNotNull(ddmTemplate) ? ddmTemplate.getTemplateId() : null));
		_log.debug("scope: " + scope);
		_log.debug("update: " + update);
		_log.debug("setAsDefault: " + setAsDefault);
		_log.debug("deleteTemplateIds: " + StringUtil.merge(deleteTemplateIds));
		
		if (Validator.isNotNull(ddmStructure) && Validator.isNotNull(ddmTemplate)) {
			
			// ObjectUtils.equals is null-safe, so a blank or any other scope value falls through
			// to the all-sites branch.
			if (ObjectUtils.equals(scope, "group")) {
				
				_log.debug("group: " + themeDisplay.getScopeGroup().getDescriptiveName(locale));
				
				if (setAsDefault) {
					
					setDefaultTemplate(groupId, companyId, ddmStructure, templateId, update);
					
				} else {
					
					updateArticlesDefaultTemplate(groupId, ddmStructure.getStructureId(), ddmTemplate.getTemplateKey(), ddmTemplate.getTemplateId(), classNameId, update);
				}
				
			} else {

				// Loads every group of the company, and the check below keeps only sites.
				List<Group> groups = GroupLocalServiceUtil.getCompanyGroups(companyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

				for (Group group : groups) {

					if (group.isSite()) {
						
						_log.debug("group: " + group.getDescriptiveName(locale));
						
						if (setAsDefault) {
							
							setDefaultTemplate(group.getGroupId(), companyId, ddmStructure, templateId, update);
							
						} else {
							
							updateArticlesDefaultTemplate(group.getGroupId(), ddmStructure.getStructureId(), ddmTemplate.getTemplateKey(), ddmTemplate.getTemplateId(), classNameId, update);
						}
					}
				}
			}
			
			// ELIMINAR PLANTILLAS
			if (update && Validator.isNotNull(deleteTemplateIds) && deleteTemplateIds.length > 0) {
				// Deletion runs only after all groups are processed. A non-numeric id becomes 0
				// through GetterUtil.
				for (String deleteTemplateId : deleteTemplateIds) {
					DDMTemplateLocalServiceUtil.deleteDDMTemplate(GetterUtil.getLong(deleteTemplateId));
				}
			}
		}
	}

	/**
	 * For each article of the structure in the group, when update is true, links the article to
	 * the template. If its template key differs, it also stores the new key and saves the article.
	 * With update false, articles are not touched or logged. The counter advances only on changed
	 * articles, so the log shows how many of the total were changed so far.
	 */
	private static void updateArticlesDefaultTemplate(long groupId, long ddmStructureId, String templateKey, long templateId, long classNameId, boolean update) {

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(groupId, ddmStructureId);

		if (Validator.isNotNull(journalArticles) && journalArticles.size() > 0) {
			
			int i = 1;
			int count = journalArticles.size();
			
			for (JournalArticle journalArticle : journalArticles) {

				if (update) {

					if (!ObjectUtils.equals(journalArticle.getDDMTemplateKey(), templateKey)) {
						
						// getId is the article row's own primary key, so the link is set for that
						// specific version row.
						DDMTemplateLinkLocalServiceUtil.updateTemplateLink(classNameId, journalArticle.getId(), templateId);
						
						journalArticle.setDDMTemplateKey(templateKey);
						JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

						_log.debug("Articulo [UPDATE]: {urlTitle: " + journalArticle.getUrlTitle() + "} (" + (i++) + "' de '" + count + ")");
						
					} else {
						
						// The link is rewritten even when the key already matches, so the link
						// table stays in step with the article's key.
						DDMTemplateLinkLocalServiceUtil.updateTemplateLink(classNameId, journalArticle.getId(), templateId);
					}
				}
			}
			
		} else {
			
			_log.debug("No se han encontrado articulos para la estructura ddmStructureId: '" + ddmStructureId + "'");
		}
	}
	
	/**
	 * Loads the structure's approved journal templates in the group. It marks the chosen template
	 * by setting its last publish date to its create date and clears that date on every other
	 * template. Changes are saved only when update is true. If the lookup fails, the error is
	 * logged and the empty list makes this a no-op.
	 */
	private static void setDefaultTemplate(long groupId, long companyId, DDMStructure ddmStructure, long templateId, boolean update) {
		
		_log.debug("setDefaultTemplate");
		
		List<DDMTemplate> ddmTemplates = Collections.emptyList();
		
		try {
			ddmTemplates = 	DDMTemplateServiceUtil.getTemplates(
					companyId, 
					groupId, 
					PortalUtil.getClassNameId(DDMStructure.class), 
					ddmStructure.getStructureId(), 
					PortalUtil.getClassNameId(JournalArticle.class), 
					true, 
					WorkflowConstants.STATUS_APPROVED);
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller continues with an empty template
			// list.
			_log.error(e);
		}
		
		for (DDMTemplate ddmTemplate : ddmTemplates) {
			
			if (ddmTemplate.getTemplateId() == templateId) {
				// Here the default template is recorded through the last publish date field: only
				// the chosen template keeps a non-null value.
				ddmTemplate.setLastPublishDate(ddmTemplate.getCreateDate());
			} else {
				ddmTemplate.setLastPublishDate(null);
			}
			
			if (update) {
				// Each template is saved separately. With update false, the date changes stay on
				// the loaded objects and are not saved.
				DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
			}
		}
	}
	
}
