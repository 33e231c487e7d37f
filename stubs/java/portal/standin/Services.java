/*
 * Stand-in for the Liferay portal host: the portal services that the module's jobs call, in
 * memory over the records of the state file, installed where the portal installs them (the
 * *ServiceUtil classes' _service fields, the *Util setters, the OSGi service registry). Only the
 * members that the jobs call are there; any other member throws UnsupportedOperationException
 * naming itself.
 */
package portal.standin;

import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalService;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryService;
import com.liferay.asset.kernel.service.AssetEntryServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalService;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalService;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalService;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalServiceUtil;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.Ticket;
import com.liferay.portal.kernel.model.TicketConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.TicketLocalService;
import com.liferay.portal.kernel.service.TicketLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.UnicodePropertiesBuilder;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.portlet.PortletPreferences;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.BundleContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Services {

	public static <T> T fake(Class<T> type, Object... namesAndFns) {
		return fake(type, new Class<?>[0], namesAndFns);
	}

	/**
	 * A proxy of the type, and of the other interfaces, whose members are the named functions
	 * ("name/argument count").
	 */
	public static <T> T fake(
		Class<T> type, Class<?>[] others, Object... namesAndFns) {

		Map<String, State.Fn> fns = new HashMap<>();
		Class<?>[] types = Arrays.copyOf(others, others.length + 1);

		types[others.length] = type;

		for (int i = 0; i < namesAndFns.length; i += 2) {
			fns.put((String)namesAndFns[i], (State.Fn)namesAndFns[i + 1]);
		}

		return type.cast(
			Proxy.newProxyInstance(
				Services.class.getClassLoader(), types,
				(proxy, method, args) -> {
					Object[] arguments = (args == null) ? new Object[0] : args;
					State.Fn fn = fns.get(
						method.getName() + "/" + arguments.length);

					if (fn != null) {
						return fn.call(arguments);
					}
					else if (method.getName().equals("toString")) {
						return type.getSimpleName() + " stand-in";
					}
					else if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					else if (method.getName().equals("equals")) {
						return proxy == arguments[0];
					}

					throw new UnsupportedOperationException(
						type.getSimpleName() + "." + method.getName() + "/" +
							arguments.length);
				}));
	}

	public static Services install(State state, BundleContext bundleContext)
		throws Exception {

		Services services = new Services(state);

		services._installModels();
		services._installServices();

		new FileUtil().setFile(
			fake(
				com.liferay.portal.kernel.util.File.class, "getExtension/1",
				(State.Fn)args -> {
					String fileName = (String)args[0];
					int index = fileName.lastIndexOf('.');

					return (index < 0) ? "" :
						fileName.substring(index + 1).toLowerCase();
				}));
		new JSONFactoryUtil().setJSONFactory(
			fake(
				JSONFactory.class, "createJSONObject/0",
				(State.Fn)args -> new JSONObjectImpl(), "createJSONObject/1",
				(State.Fn)args -> new JSONObjectImpl((String)args[0]),
				"createJSONArray/0", (State.Fn)args -> new JSONArrayImpl()));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
			fake(
				PortletPreferencesFactory.class, "fromDefaultXML/1",
				(State.Fn)args -> preferences((String)args[0]), "toXML/1",
				(State.Fn)args -> toXML((PortletPreferences)args[0])));
		// No model of this module's jobs declares default permissions for new records.

		new ResourceActionsUtil().setResourceActions(
			fake(
				ResourceActions.class,
				"getModelResourceGroupDefaultActions/1",
				(State.Fn)args -> List.of(),
				"getModelResourceGuestDefaultActions/1",
				(State.Fn)args -> List.of()));
		// Only eq is built, so a dynamic query can hold nothing but equalities, which
		// DDMTemplateLocalService.dynamicQuery/1 then requires to hold all at once.
		new RestrictionsFactoryUtil().setRestrictionsFactory(
			fake(
				RestrictionsFactory.class, "eq/2",
				(State.Fn)args -> new Eq((String)args[0], args[1])));

		// The OSGi services are registered once, and serve the state of the last install, as
		// the portal's registry outlives a single request.

		if (_current == null) {
			bundleContext.registerService(
				IndexerRegistry.class,
				fake(
					IndexerRegistry.class, "getIndexer/1",
					(State.Fn)args -> _current._indexer(args[0])),
				null);
			// The bridge it returns has no members, so any call on it throws, unlike the portal's,
			// which reads and writes custom field values.
			bundleContext.registerService(
				ExpandoBridgeFactory.class,
				fake(
					ExpandoBridgeFactory.class, "getExpandoBridge/2",
					(State.Fn)args -> fake(ExpandoBridge.class)),
				null);
			// The type comes only from the JDK's table of file-name extensions, falling back to
			// application/octet-stream; the portal's MimeTypes can also inspect a file's content.
			bundleContext.registerService(
				MimeTypes.class,
				fake(
					MimeTypes.class, "getContentType/1",
					(State.Fn)args -> Objects.requireNonNullElse(
						URLConnection.guessContentTypeFromName((String)args[0]),
						"application/octet-stream")),
				null);
		}

		_current = services;

		return services;
	}

	/**
	 * Portlet preferences from their XML form, as the portal stores them.
	 */
	public static PortletPreferences preferences(String xml) throws Exception {
		Map<String, String[]> map = new LinkedHashMap<>();

		NodeList nodeList = DocumentBuilderFactory.newInstance(
		).newDocumentBuilder(
		).parse(
			new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))
		).getElementsByTagName(
			"preference"
		);

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element)nodeList.item(i);
			NodeList values = element.getElementsByTagName("value");
			String[] array = new String[values.getLength()];

			for (int j = 0; j < array.length; j++) {
				array[j] = values.item(j).getTextContent();
			}

			map.put(
				element.getElementsByTagName(
					"name"
				).item(
					0
				).getTextContent(),
				array);
		}

		// getMap hands back the live map that setValue changes, where the Portlet API's getMap
		// gives an immutable map; a read-only flag in the XML is not kept.
		return fake(
			PortletPreferences.class, "getMap/0", (State.Fn)args -> map,
			"getValue/2",
			(State.Fn)args -> {
				String[] values = map.get(args[0]);

				return ((values == null) || (values.length == 0)) ? args[1] :
					values[0];
			},
			"setValue/2",
			(State.Fn)args -> map.put(
				(String)args[0], new String[] {(String)args[1]}));
	}

	public static String toXML(PortletPreferences portletPreferences) {
		StringBuilder sb = new StringBuilder("<portlet-preferences>");

		portletPreferences.getMap(
		).forEach(
			(name, values) -> {
				sb.append("<preference><name>");
				sb.append(HtmlUtil.escape(name));
				sb.append("</name>");

				for (String value : values) {
					sb.append("<value>");
					sb.append(HtmlUtil.escape(value));
					sb.append("</value>");
				}

				sb.append("</preference>");
			}
		);

		return sb.append(
			"</portlet-preferences>"
		).toString();
	}

	public long classNameId(Object value) {
		String name = (value instanceof Class) ? ((Class<?>)value).getName() :
			String.valueOf(value);
		Map<String, Object> className = _state.first(
			"ClassName", "value", name);

		if (className == null) {
			className = _state.add(
				"ClassName", new LinkedHashMap<>(Map.of("value", name)));
		}

		return State.toLong(className.get("classNameId"));
	}

	public java.util.Locale siteDefaultLocale(long groupId) {
		Map<String, Object> group = _state.first("Group", "groupId", groupId);

		if ((group == null) || (group.get("defaultLanguageId") == null)) {
			return LocaleUtil.getSiteDefault();
		}

		return State.locale(group.get("defaultLanguageId"));
	}

	public static class Eq implements Criterion {

		public Eq(String property, Object value) {
			this.property = property;
			this.value = value;
		}

		public final String property;
		public final Object value;

	}

	private Services(State state) {
		_state = state;
	}

	private List<Layout> _children(Layout layout, boolean all) {
		List<Layout> children = _state.models(
			Layout.class,
			record ->
				State.same(record.get("groupId"), layout.getGroupId()) &&
				State.same(
					record.get("privateLayout"), layout.isPrivateLayout()) &&
				State.same(record.get("parentLayoutId"), layout.getLayoutId()));

		children.sort(Comparator.comparing(Layout::getPriority));

		if (all) {
			for (Layout child : new ArrayList<>(children)) {
				children.addAll(_children(child, true));
			}
		}

		return children;
	}

	private <T> T _fetch(Class<T> type, Object id) {
		String model = type.getSimpleName();

		return _state.model(type, _state.first(model, State.pk(model), id));
	}

	private <T> T _get(Class<T> type, Object id) throws NoSuchModelException {
		T model = _fetch(type, id);

		if (model == null) {
			throw new NoSuchModelException(
				"No " + type.getSimpleName() + " exists with the primary key " +
					id);
		}

		return model;
	}

	private Indexer<?> _indexer(Object clazz) {
		String className = (clazz instanceof Class) ?
			((Class<?>)clazz).getName() : String.valueOf(clazz);

		// Reindexing sends nothing to a search engine: it adds an IndexedDocument record holding
		// the class name and the model's primary key, read from the key named after the class's
		// simple name, so a run shows what was reindexed.
		return fake(
			Indexer.class, "reindex/1",
			(State.Fn)args -> _state.add(
				"IndexedDocument",
				new LinkedHashMap<>(
					Map.of(
						"className", className, "classPK",
						State.record(args[0]).get(
							State.pk(className.replaceAll(".*\\.", "")))))));
	}

	private void _installModels() {
		_state.extras.put(
			"Layout.getChildren/0",
			args -> _children((Layout)args[0], false));
		_state.extras.put(
			"Layout.getAllChildren/0",
			args -> _children((Layout)args[0], true));
		_state.extras.put(
			"Layout.getTypeSettingsProperties/0",
			args -> UnicodePropertiesBuilder.load(
				((Layout)args[0]).getTypeSettings()
			).build());
		_state.extras.put(
			"Layout.setTypeSettingsProperties/1",
			args -> State.record(
				args[0]
			).put(
				"typeSettings", ((UnicodeProperties)args[1]).toString()
			));
		_state.extras.put(
			"Group.getDescriptiveName/1",
			args -> ((Group)args[0]).getName((java.util.Locale)args[1]));
	}

	private void _installServices() throws Exception {
		_set(
			LayoutLocalServiceUtil.class,
			fake(
				LayoutLocalService.class, "getLayouts/2",
				(State.Fn)args -> _state.models(
					Layout.class,
					_state.where(
						"Layout", "groupId", args[0], "privateLayout",
						args[1])),
				"fetchLayout/1",
				(State.Fn)args -> _fetch(Layout.class, args[0]),
				"fetchLayout/3",
				(State.Fn)args -> _state.model(
					Layout.class,
					_state.first(
						"Layout", "groupId", args[0], "privateLayout", args[1],
						"layoutId", args[2])),
				"getDefaultPlid/1",
				(State.Fn)args -> _state.where(
					"Layout", "groupId", args[0], "parentLayoutId", 0
				).stream(
				).sorted(
					Comparator.comparing(
						(Map<String, Object> record) -> String.valueOf(
							record.get("privateLayout"))
					).thenComparing(
						record -> State.toLong(record.get("priority")))
				).findFirst(
				).map(
					record -> State.toLong(record.get("plid"))
				).orElse(
					0L
				),
				"updateLayout/1", (State.Fn)args -> _state.save(args[0]),
				"updateFriendlyURL/4",
				(State.Fn)args -> {
					Map<String, Object> record = _state.first(
						"Layout", "plid", args[1]);
					Map<String, Object> map = new LinkedHashMap<>(
						(Map<String, Object>)record.getOrDefault(
							"friendlyURLMap", Map.of()));

					if (Objects.equals(
							map.get(args[3]), record.get("friendlyURL"))) {

						record.put("friendlyURL", args[2]);
					}

					map.put((String)args[3], args[2]);
					record.put("friendlyURLMap", map);

					return _state.model(Layout.class, record);
				}));

		_set(
			UserLocalServiceUtil.class,
			fake(
				UserLocalService.class, "fetchUserByEmailAddress/2",
				(State.Fn)args -> _state.model(
					User.class,
					_state.first(
						"User", "companyId", args[0], "emailAddress",
						args[1])),
				"updateUser/1", (State.Fn)args -> _state.save(args[0]),
				"sendEmailAddressVerification/3",
				(State.Fn)args -> {
					// Nothing is mailed: the message is stored as a MailMessage record whose body
					// carries the ticket key, where the portal sends the verification email.
					User user = (User)args[0];
					String key = UUID.randomUUID().toString();

					// A distinct ticket, as the portal adds it: it replaces the user's others.

					_state.all(
						"Ticket"
					).removeAll(
						_state.where(
							"Ticket", "className", User.class.getName(),
							"classPK", user.getUserId(), "type",
							TicketConstants.TYPE_EMAIL_ADDRESS)
					);
					_state.add(
						"Ticket",
						new LinkedHashMap<>(
							Map.of(
								"companyId", user.getCompanyId(), "className",
								User.class.getName(), "classPK",
								user.getUserId(), "key", key, "type",
								TicketConstants.TYPE_EMAIL_ADDRESS,
								"extraInfo", args[1])));

					return _state.add(
						"MailMessage",
						new LinkedHashMap<>(
							Map.of(
								"to", args[1], "subject",
								"Email address verification", "body",
								"Your verification code is " + key)));
				}));
		_set(
			TicketLocalServiceUtil.class,
			fake(
				TicketLocalService.class, "getTickets/4",
				(State.Fn)args -> _state.models(
					Ticket.class,
					_state.where(
						"Ticket", "companyId", args[0], "className", args[1],
						"classPK", args[2], "type", args[3])),
				"deleteTicket/1",
				(State.Fn)args -> {
					_state.delete(
						"Ticket", ((Ticket)args[0]).getPrimaryKey());

					return args[0];
				}));
		_set(
			RoleLocalServiceUtil.class,
			fake(
				RoleLocalService.class, "fetchRole/1",
				(State.Fn)args -> _fetch(Role.class, args[0])));
		// The start and end arguments are ignored, so every group of the company comes back, where
		// the portal returns only that range.
		_set(
			GroupLocalServiceUtil.class,
			fake(
				GroupLocalService.class, "getCompanyGroups/3",
				(State.Fn)args -> _state.models(
					Group.class, _state.where("Group", "companyId", args[0])),
				"fetchGroup/1",
				(State.Fn)args -> _fetch(Group.class, args[0]),
				"getGroup/1",
				(State.Fn)args -> _get(Group.class, args[0])));
		_set(
			ClassNameLocalServiceUtil.class,
			fake(
				ClassNameLocalService.class, "getClassNameId/1",
				(State.Fn)args -> classNameId(args[0])));
		_set(
			PortletPreferencesLocalServiceUtil.class,
			fake(
				PortletPreferencesLocalService.class, "fetchPreferences/5",
				(State.Fn)args -> {
					Map<String, Object> record = _state.first(
						"PortletPreferences", "companyId", args[0], "ownerId",
						args[1], "ownerType", args[2], "plid", args[3],
						"portletId", args[4]);

					return (record == null) ? null :
						preferences((String)record.get("preferences"));
				},
				"updatePreferences/5",
				(State.Fn)args -> {
					Map<String, Object> record = _state.first(
						"PortletPreferences", "ownerId", args[0], "ownerType",
						args[1], "plid", args[2], "portletId", args[3]);

					record.put(
						"preferences", toXML((PortletPreferences)args[4]));

					return _state.model(
						com.liferay.portal.kernel.model.PortletPreferences.class,
						record);
				},
				"addPortletPreferences/7",
				(State.Fn)args -> _state.model(
					com.liferay.portal.kernel.model.PortletPreferences.class,
					_state.add(
						"PortletPreferences",
						new LinkedHashMap<>(
							Map.of(
								"companyId", args[0], "ownerId", args[1],
								"ownerType", args[2], "plid", args[3],
								"portletId", args[4], "preferences",
								args[6]))))));

		_set(
			JournalArticleLocalServiceUtil.class,
			fake(
				JournalArticleLocalService.class, "fetchArticle/2",
				(State.Fn)args -> {
					JournalArticle article = _latest(
						WorkflowConstants.STATUS_APPROVED, "groupId", args[0],
						"articleId", args[1]);

					return (article != null) ? article :
						_latest(
							WorkflowConstants.STATUS_ANY, "groupId", args[0],
							"articleId", args[1]);
				},
				"fetchLatestArticle/3",
				(State.Fn)args -> _latest(
					(int)args[2], "groupId", args[0], "articleId", args[1]),
				"fetchLatestArticle/1",
				(State.Fn)args -> _latest(
					WorkflowConstants.STATUS_ANY, "resourcePrimKey", args[0]),
				"getStructureArticles/2",
				(State.Fn)args -> _state.models(
					JournalArticle.class,
					_state.where(
						"JournalArticle", "groupId", args[0], "DDMStructureId",
						args[1])),
				"updateJournalArticle/1",
				(State.Fn)args -> _state.save(args[0]),
				"updateArticle/7",
				(State.Fn)args -> {
					// The content is replaced in the stored version itself; the portal's
					// updateArticle can add a new version instead.
					Map<String, Object> record = _state.first(
						"JournalArticle", "groupId", args[1], "articleId",
						args[3], "version", args[4]);

					record.put("content", args[5]);

					return _state.model(JournalArticle.class, record);
				},
				"copyArticle/6",
				(State.Fn)args -> {
					// Only the article record and its asset entry are copied, under a new resource
					// key with version 1.0; the portal's copy also adds resources for the new
					// article.
					Map<String, Object> original = _state.first(
						"JournalArticle", "groupId", args[1], "articleId",
						args[2], "version", args[5]);

					if (original == null) {
						throw new NoSuchArticleException(
							"No JournalArticle exists with the key {groupId=" +
								args[1] + ", articleId=" + args[2] +
									", version=" + args[5] + "}");
					}

					Map<String, Object> record = new LinkedHashMap<>(original);
					long oldResourcePrimKey = State.toLong(
						record.get("resourcePrimKey"));
					long resourcePrimKey = _state.nextId();

					record.remove("id");
					record.put("uuid", UUID.randomUUID().toString());
					record.put("resourcePrimKey", resourcePrimKey);
					record.put(
						"articleId",
						(boolean)args[4] ? String.valueOf(_state.nextId()) :
							args[3]);
					record.put("version", 1.0);
					record.put("userId", args[0]);
					_state.add("JournalArticle", record);

					Map<String, Object> assetEntry = _state.first(
						"AssetEntry", "classNameId",
						classNameId(JournalArticle.class), "classPK",
						oldResourcePrimKey);

					if (assetEntry != null) {
						assetEntry = new LinkedHashMap<>(assetEntry);

						assetEntry.remove("entryId");
						assetEntry.put("classPK", resourcePrimKey);
						_state.add("AssetEntry", assetEntry);
					}

					return _state.model(JournalArticle.class, record);
				}));

		_set(
			AssetVocabularyLocalServiceUtil.class,
			fake(
				AssetVocabularyLocalService.class, "getGroupVocabularies/1",
				(State.Fn)args -> _state.models(
					AssetVocabulary.class,
					_state.where("AssetVocabulary", "groupId", args[0]))));
		_set(
			AssetTagLocalServiceUtil.class,
			fake(
				AssetTagLocalService.class, "fetchTag/2",
				(State.Fn)args -> _state.model(
					AssetTag.class,
					_state.first(
						"AssetTag", "groupId", args[0], "name", args[1]))));
		// No view permission is checked, unlike the portal's remote AssetEntryService, which
		// filters the entries a user may not see.
		_set(
			AssetEntryServiceUtil.class,
			fake(
				AssetEntryService.class, "getEntries/1",
				(State.Fn)args -> _state.models(
					AssetEntry.class,
					record -> _matches((AssetEntryQuery)args[0], record))));
		_set(
			AssetEntryLocalServiceUtil.class,
			fake(
				AssetEntryLocalService.class, "fetchEntry/2",
				(State.Fn)args -> _state.model(
					AssetEntry.class,
					_state.first(
						"AssetEntry", "classNameId", classNameId(args[0]),
						"classPK", args[1])),
				"updateAssetEntry/1", (State.Fn)args -> _state.save(args[0])));
		_set(
			AssetDisplayPageEntryLocalServiceUtil.class,
			fake(
				AssetDisplayPageEntryLocalService.class,
				"fetchAssetDisplayPageEntry/3",
				(State.Fn)args -> _state.model(
					AssetDisplayPageEntry.class,
					_state.first(
						"AssetDisplayPageEntry", "groupId", args[0],
						"classNameId", args[1], "classPK", args[2])),
				"addAssetDisplayPageEntry/7",
				(State.Fn)args -> _state.model(
					AssetDisplayPageEntry.class,
					_state.add(
						"AssetDisplayPageEntry",
						new LinkedHashMap<>(
							Map.of(
								"userId", args[0], "groupId", args[1],
								"classNameId", args[2], "classPK", args[3],
								"layoutPageTemplateEntryId", args[4], "type",
								args[5])))),
				"updateAssetDisplayPageEntry/3",
				(State.Fn)args -> {
					Map<String, Object> record = _state.first(
						"AssetDisplayPageEntry", "assetDisplayPageEntryId",
						args[0]);

					record.put("layoutPageTemplateEntryId", args[1]);
					record.put("type", args[2]);

					return _state.model(AssetDisplayPageEntry.class, record);
				}));
		_set(
			LayoutPageTemplateEntryLocalServiceUtil.class,
			fake(
				LayoutPageTemplateEntryLocalService.class,
				"fetchLayoutPageTemplateEntry/1",
				(State.Fn)args -> _fetch(
					LayoutPageTemplateEntry.class, args[0])));

		State.Fn fetchTemplate = args -> _fetch(DDMTemplate.class, args[0]);

		_set(
			DDMTemplateLocalServiceUtil.class,
			fake(
				DDMTemplateLocalService.class, "fetchTemplate/1",
				fetchTemplate, "fetchDDMTemplate/1", fetchTemplate,
				"getDDMTemplate/1",
				(State.Fn)args -> _get(DDMTemplate.class, args[0]),
				"deleteDDMTemplate/1",
				(State.Fn)args -> {
					Object template = _get(DDMTemplate.class, args[0]);

					_state.delete("DDMTemplate", args[0]);

					return template;
				},
				"updateDDMTemplate/1", (State.Fn)args -> _state.save(args[0]),
				"getTemplates/2",
				(State.Fn)args -> _state.models(
					DDMTemplate.class,
					_state.where(
						"DDMTemplate", "groupId", args[0], "classNameId",
						args[1])),
				"getTemplates/1",
				(State.Fn)args -> _state.models(
					DDMTemplate.class,
					_state.where("DDMTemplate", "classPK", args[0])),
				"getTemplatesByClassPK/2",
				(State.Fn)args -> _state.models(
					DDMTemplate.class,
					_state.where(
						"DDMTemplate", "groupId", args[0], "classPK", args[1])),
				"dynamicQuery/0", (State.Fn)args -> _dynamicQuery(),
				"dynamicQuery/1",
				(State.Fn)args -> _state.models(
					DDMTemplate.class,
					record -> _eqs.get(
						args[0]
					).stream(
					).allMatch(
						eq -> State.same(record.get(eq.property), eq.value)
					))));
		// The sixth argument takes no part in the match, and no view permission is checked, unlike
		// the portal's remote DDMTemplateService.
		_set(
			DDMTemplateServiceUtil.class,
			fake(
				DDMTemplateService.class, "getTemplates/7",
				(State.Fn)args -> _state.models(
					DDMTemplate.class,
					record ->
						State.same(record.get("companyId"), args[0]) &&
						State.same(record.get("groupId"), args[1]) &&
						State.same(record.get("classNameId"), args[2]) &&
						State.same(record.get("classPK"), args[3]) &&
						State.same(record.get("resourceClassNameId"), args[4]) &&
						(((int)args[6] == WorkflowConstants.STATUS_ANY) ||
						 State.same(
							 record.getOrDefault("status", 0), args[6])))));
		_set(
			DDMTemplateLinkLocalServiceUtil.class,
			fake(
				DDMTemplateLinkLocalService.class, "updateTemplateLink/3",
				(State.Fn)args -> {
					Map<String, Object> record = _state.first(
						"DDMTemplateLink", "classNameId", args[0], "classPK",
						args[1]);

					if (record == null) {
						record = _state.add(
							"DDMTemplateLink",
							new LinkedHashMap<>(
								Map.of(
									"classNameId", args[0], "classPK",
									args[1])));
					}

					record.put("templateId", args[2]);

					return null;
				}));
		_set(
			DDMStructureLocalServiceUtil.class,
			fake(
				DDMStructureLocalService.class, "fetchDDMStructure/1",
				(State.Fn)args -> _fetch(DDMStructure.class, args[0]),
				"getStructure/1",
				(State.Fn)args -> _get(DDMStructure.class, args[0])));

		_set(
			DLFolderLocalServiceUtil.class,
			fake(
				DLFolderLocalService.class, "getGroupSubfolderIds/3",
				(State.Fn)args -> {
					_subfolderIds(
						(List<Long>)args[0], (long)args[1], (long)args[2]);

					return null;
				},
				"getFolder/1",
				(State.Fn)args -> _get(DLFolder.class, args[0])));
		// The start, end and comparator arguments are ignored, so all file entries of the folder
		// come back in stored order, where the portal returns that sorted range.
		_set(
			DLFileEntryLocalServiceUtil.class,
			fake(
				DLFileEntryLocalService.class, "getFileEntries/5",
				(State.Fn)args -> _state.models(
					DLFileEntry.class,
					_state.where(
						"DLFileEntry", "groupId", args[0], "folderId",
						args[1]))));
		_set(
			ResourcePermissionLocalServiceUtil.class,
			fake(
				ResourcePermissionLocalService.class,
				"setResourcePermissions/6",
				(State.Fn)args -> {
					Map<String, Object> record = _state.first(
						"ResourcePermission", "companyId", args[0], "name",
						args[1], "scope", args[2], "primKey", args[3],
						"roleId", args[4]);

					if (record == null) {
						record = _state.add(
							"ResourcePermission",
							new LinkedHashMap<>(
								Map.of(
									"companyId", args[0], "name", args[1],
									"scope", args[2], "primKey", args[3],
									"roleId", args[4])));
					}

					record.put("actionIds", State.store(args[5]));

					return null;
				}));
	}

	private DynamicQuery _dynamicQuery() {
		List<Eq> eqs = new ArrayList<>();
		DynamicQuery[] dynamicQuery = new DynamicQuery[1];

		dynamicQuery[0] = fake(
			DynamicQuery.class, "add/1",
			(State.Fn)args -> {
				eqs.add((Eq)args[0]);

				return dynamicQuery[0];
			});

		_eqs.put(dynamicQuery[0], eqs);

		return dynamicQuery[0];
	}

	private JournalArticle _latest(int status, Object... pairs) {
		return _state.where(
			"JournalArticle", pairs
		).stream(
		).filter(
			record ->
				(status == WorkflowConstants.STATUS_ANY) ||
				State.same(record.getOrDefault("status", 0), status)
		).max(
			Comparator.comparing(
				record -> (double)State.convert(
					double.class, record.get("version")))
		).map(
			record -> _state.model(JournalArticle.class, record)
		).orElse(
			null
		);
	}

	/**
	 * Only the group, class name and class type ids, the all-category and all-tag ids and the
	 * keywords, as case-blind substrings of the title, are tested; the query's any-category,
	 * any-tag, exclusion, visibility and date filters, its order and its paging are ignored,
	 * though the portal's asset query applies them.
	 */
	private boolean _matches(AssetEntryQuery query, Map<String, Object> record) {
		List<Object> categoryIds = (List<Object>)record.getOrDefault(
			"categoryIds", List.of());
		List<Object> tagIds = (List<Object>)record.getOrDefault(
			"tagIds", List.of());

		return _in(query.getGroupIds(), record.get("groupId")) &&
			   _in(query.getClassNameIds(), record.get("classNameId")) &&
			   _in(query.getClassTypeIds(), record.get("classTypeId")) &&
			   Arrays.stream(
				   query.getAllCategoryIds()
			   ).allMatch(
				   id -> categoryIds.stream(
				   ).anyMatch(
					   item -> State.same(item, id)
				   )
			   ) &&
			   Arrays.stream(
				   query.getAllTagIds()
			   ).allMatch(
				   id -> tagIds.stream(
				   ).anyMatch(
					   item -> State.same(item, id)
				   )
			   ) &&
			   Arrays.stream(
				   Objects.requireNonNullElse(
					   query.getAllKeywords(), new String[0])
			   ).allMatch(
				   keyword -> String.valueOf(
					   record.get("title")
				   ).toLowerCase(
				   ).contains(
					   keyword.toLowerCase()
				   )
			   );
	}

	private void _subfolderIds(List<Long> folderIds, long groupId, long folderId) {
		for (Map<String, Object> record :
				_state.where(
					"DLFolder", "groupId", groupId, "parentFolderId",
					folderId)) {

			folderIds.add(State.toLong(record.get("folderId")));
			_subfolderIds(
				folderIds, groupId, State.toLong(record.get("folderId")));
		}
	}

	private static boolean _in(long[] ids, Object value) {
		return (ids == null) || (ids.length == 0) ||
			   Arrays.stream(
				   ids
			   ).anyMatch(
				   id -> State.same(value, id)
			   );
	}

	private static void _set(Class<?> utilClass, Object service)
		throws Exception {

		Field field = utilClass.getDeclaredField("_service");

		field.setAccessible(true);
		field.set(null, service);
	}

	private static volatile Services _current;

	private final Map<DynamicQuery, List<Eq>> _eqs = new HashMap<>();
	private final State _state;

}
