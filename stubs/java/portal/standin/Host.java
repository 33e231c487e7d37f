/*
 * Stand-in for the Liferay portal host: starts the module's components from the built bundle's
 * OSGI-INF component descriptions as the portal's Declarative Services runtime does, hands the
 * portal services, database and OSGi registry to them, dispatches an action or resource to the
 * command registered for it, and prints what the call left as JSON.
 *
 *   stubs/run STATE.json COMMAND name=value ...            an action command
 *   stubs/run STATE.json resource COMMAND name=value ...   a resource command
 *   stubs/run STATE.json panel                             the Site Administration panel app
 *   stubs/run STATE.json view TAB name=value ...           what the view reads for a tab
 */
package portal.standin;

import as.asac.asacutils.web.util.AdminDataBaseUtil;
import as.asac.asacutils.web.utils.DDMTemplateUtils;
import as.asac.asacutils.web.utils.DataBaseUtils;

import com.liferay.application.list.PanelApp;
import com.liferay.application.list.PanelCategory;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.log.Log4jLogFactoryImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import org.mariadb.jdbc.MariaDbDataSource;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {

	public static final String PORTLET_NAME =
		"as_asac_asacutils_web_AsacUtilsWebPortlet";

	public static void main(String[] args) {
		try {
			_main(args);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();

			System.exit(1);
		}
	}

	private static void _main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(
				"Usage: stubs/run STATE.json [resource] COMMAND [name=value ...] " +
					"| stubs/run STATE.json view TAB [name=value ...] " +
						"| stubs/run STATE.json panel");
			System.exit(2);
		}

		Host host = new Host(Path.of(args[0]), new File("target/classes"));
		JSONObject result;

		if (args[1].equals("panel")) {
			result = host.panel();
		}
		else if (args[1].equals("view")) {
			result = host.view(args[2], parameters(args, 3));
		}
		else if (args[1].equals("resource")) {
			result = host.serveResource(args[2], parameters(args, 3));
		}
		else {
			result = host.processAction(args[1], parameters(args, 2));
		}

		System.out.println(result.toString(2));
		System.exit(0);
	}

	public static Map<String, String[]> parameters(String[] args, int from) {
		Map<String, List<String>> lists = new LinkedHashMap<>();

		for (int i = from; i < args.length; i++) {
			int index = args[i].indexOf('=');

			lists.computeIfAbsent(
				args[i].substring(0, index), key -> new ArrayList<>()
			).add(
				args[i].substring(index + 1)
			);
		}

		Map<String, String[]> parameters = new LinkedHashMap<>();

		lists.forEach(
			(name, values) -> parameters.put(name, values.toArray(new String[0])));

		return parameters;
	}

	public Host(Path stateFile, File classes) throws Exception {
		System.setProperty("system.properties.quiet", "true");

		LogFactoryUtil.setLogFactory(new Log4jLogFactoryImpl());

		state = new State(stateFile);

		MariaDbDataSource dataSource = new MariaDbDataSource(
			_setting("portal.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/test"));

		dataSource.setUser(_setting("portal.jdbc.user", "root"));
		dataSource.setPassword(_setting("portal.jdbc.password", ""));

		InfrastructureUtil.setDataSource(dataSource);

		Properties portalProperties = new Properties();

		try (InputStream inputStream = Host.class.getResourceAsStream(
				"/portal.properties")) {

			portalProperties.load(inputStream);
		}

		PropsUtil.setProps(
			Services.fake(
				Props.class, "get/1",
				(State.Fn)args -> portalProperties.getProperty((String)args[0]),
				"getArray/1",
				(State.Fn)args -> StringUtil.split(
					portalProperties.getProperty((String)args[0])),
				"contains/1",
				(State.Fn)args -> portalProperties.containsKey(args[0])));

		_bundleContext = SystemBundleUtil.getBundleContext();
		_services = Services.install(state, _bundleContext);

		synchronized (unsatisfied) {
			if (!_started) {
				_startComponents(new File(classes, "OSGI-INF"));

				_started = true;
			}
		}
	}

	public JSONObject panel() throws Exception {
		JSONObject result = new JSONObject();
		ServiceReference<PanelApp> panelAppReference = _reference(
			PanelApp.class, null);

		if (panelAppReference == null) {
			return result.put("unsatisfied", new JSONArray(unsatisfied));
		}

		PanelApp panelApp = _bundleContext.getService(panelAppReference);
		Portlet portlet = panelApp.getPortlet();
		ThemeDisplay themeDisplay = _themeDisplay();
		Group group = themeDisplay.getScopeGroup();
		Object categoryKey = panelAppReference.getProperty(
			"panel.category.key");

		result.put("category", "no PanelCategory is registered as " + categoryKey);

		for (ServiceReference<PanelCategory> panelCategoryReference :
				_bundleContext.getServiceReferences(PanelCategory.class, null)) {

			PanelCategory panelCategory = _bundleContext.getService(
				panelCategoryReference);

			if (panelCategory.getKey().equals(categoryKey)) {
				result.put(
					"category",
					new JSONObject(
					).put(
						"key", panelCategory.getKey()
					).put(
						"label", panelCategory.getLabel(themeDisplay.getLocale())
					).put(
						"parent",
						panelCategoryReference.getProperty("panel.category.key")
					));
			}
		}

		result.put("portletId", panelApp.getPortletId());
		result.put(
			"portlet",
			(portlet == null) ? JSONObject.NULL :
				new JSONObject(
				).put(
					"portletId", portlet.getPortletId()
				).put(
					"portletName", portlet.getPortletName()
				));

		for (Map<String, Object> user : state.all("User")) {
			PermissionChecker permissionChecker = Services.fake(
				PermissionChecker.class, "isCompanyAdmin/1",
				(State.Fn)args -> _isCompanyAdmin(user, (long)args[0]));

			result.append(
				"users",
				new JSONObject(
				).put(
					"userId", user.get("userId")
				).put(
					"emailAddress", user.get("emailAddress")
				).put(
					"isShow", panelApp.isShow(permissionChecker, group)
				));
		}

		return result;
	}

	public JSONObject processAction(
			String name, Map<String, String[]> parameters)
		throws Exception {

		MVCActionCommand mvcActionCommand = _command(
			MVCActionCommand.class, name);
		Web web = _web(parameters);

		mvcActionCommand.processAction(web.actionRequest, web.actionResponse);

		return _result(web);
	}

	public JSONObject serveResource(
			String name, Map<String, String[]> parameters)
		throws Exception {

		MVCResourceCommand mvcResourceCommand = _command(
			MVCResourceCommand.class, name);
		Web web = _web(parameters);

		mvcResourceCommand.serveResource(
			web.resourceRequest, web.resourceResponse);

		web.resourceResponse.getWriter().flush();

		return _result(
			web
		).put(
			"resource",
			new JSONObject(
			).put(
				"contentType", web.contentType
			).put(
				"headers", web.headers
			).put(
				"body", web.out.toString(StandardCharsets.UTF_8)
			)
		);
	}

	/**
	 * What view.jsp reads for a tab beside the request attributes, which the JSP engine of the
	 * portal would render.
	 */
	public JSONObject view(String tab, Map<String, String[]> parameters)
		throws Exception {

		Web web = _web(parameters);
		ThemeDisplay themeDisplay = (ThemeDisplay)web.attributes.get(
			WebKeys.THEME_DISPLAY);
		JSONObject result = new JSONObject();

		if (tab.equals("database")) {
			result.put("tables", DataBaseUtils.getTables());

			String table = ParamUtil.getString(web.actionRequest, "table");

			if (Validator.isNotNull(table)) {
				result.put("columns", AdminDataBaseUtil.showColumns(table));
			}
		}
		else if (tab.equals("journalarticles")) {
			result.put(
				"templates",
				toJSON(
					DDMTemplateUtils.getDDMTemplatesByresourceClassNameId(
						themeDisplay.getScopeGroupId(),
						PortalUtil.getClassNameId(JournalArticle.class))));
		}
		else if (tab.equals("templates")) {
			result.put(
				"templates",
				toJSON(
					DDMTemplateUtils.searchTemplates(
						ParamUtil.getString(web.actionRequest, "searchText"),
						ParamUtil.getBoolean(web.actionRequest, "adt"),
						ParamUtil.getBoolean(web.actionRequest, "exact"),
						themeDisplay)));
		}

		return result;
	}

	public static Object toJSON(Object value) {
		Map<String, Object> record = State.record(value);

		if (record != null) {
			return new JSONObject(record);
		}
		else if (value instanceof Collection) {
			JSONArray jsonArray = new JSONArray();

			for (Object item : (Collection<?>)value) {
				jsonArray.put(toJSON(item));
			}

			return jsonArray;
		}
		else if (value instanceof Object[]) {
			return toJSON(Arrays.asList((Object[])value));
		}

		return (value == null) ? JSONObject.NULL : value;
	}

	public final State state;
	public static final List<String> unsatisfied = new ArrayList<>();

	private <T> T _command(Class<T> type, String name) throws Exception {
		T command = _service(
			type,
			"(&(javax.portlet.name=" + PORTLET_NAME + ")(mvc.command.name=" +
				name + "))");

		if (command == null) {
			throw new IllegalArgumentException(
				"No " + type.getSimpleName() + " is registered as " + name);
		}

		return command;
	}

	/**
	 * Only roles listed in the user record's roleIds count, and only a role named Administrator in
	 * that company; the portal's PermissionChecker also treats an omniadmin as a company admin.
	 */
	private boolean _isCompanyAdmin(Map<String, Object> user, long companyId) {
		Object roleIds = user.getOrDefault("roleIds", List.of());

		for (Object roleId : (List<?>)roleIds) {
			Map<String, Object> role = state.first(
				"Role", "roleId", roleId, "companyId", companyId);

			if ((role != null) && Objects.equals(role.get("name"), "Administrator")) {
				return true;
			}
		}

		return false;
	}

	private JSONObject _result(Web web) {
		Map<String, Object> attributes = new LinkedHashMap<>(web.attributes);

		attributes.remove("javax.portlet.config");
		attributes.remove(WebKeys.PORTLET_ID);
		attributes.remove(WebKeys.THEME_DISPLAY);

		JSONObject jsonAttributes = new JSONObject();

		attributes.forEach(
			(name, value) -> jsonAttributes.put(name, toJSON(value)));

		return new JSONObject(
		).put(
			"renderParameters", new JSONObject(web.renderParameters)
		).put(
			"attributes", jsonAttributes
		).put(
			"redirect", (web.redirect == null) ? JSONObject.NULL : web.redirect
		).put(
			"changes", state.changes()
		);
	}

	private <T> ServiceReference<T> _reference(Class<T> type, String filter)
		throws Exception {

		Collection<ServiceReference<T>> serviceReferences =
			_bundleContext.getServiceReferences(type, filter);

		if (serviceReferences.isEmpty()) {
			return null;
		}

		return serviceReferences.iterator().next();
	}

	private <T> T _service(Class<T> type, String filter) throws Exception {
		ServiceReference<T> serviceReference = _reference(type, filter);

		if (serviceReference == null) {
			return null;
		}

		return _bundleContext.getService(serviceReference);
	}

	private static String _setting(String name, String defaultValue) {
		String value = System.getProperty(name);

		if (value == null) {
			value = System.getenv(name.toUpperCase().replace('.', '_'));
		}

		return (value == null) ? defaultValue : value;
	}

	/**
	 * Instantiates each component, registers it with its properties under the services it
	 * provides once its references are bound, and registers the portal's model of each portlet
	 * under the portlet's properties, as the portal does.
	 */
	private void _startComponents(File dir) throws Exception {
		File[] files = dir.listFiles((file, name) -> name.endsWith(".xml"));

		if (files == null) {
			throw new IllegalStateException(
				dir + " is missing: build the module first (mvn -B verify)");
		}

		List<Element> pending = new ArrayList<>();

		for (File file : files) {
			Document document = DocumentBuilderFactory.newInstance(
			).newDocumentBuilder(
			).parse(
				file
			);

			pending.add(document.getDocumentElement());
		}

		pending.sort(
			(a, b) -> Integer.compare(
				a.getElementsByTagName(
					"reference"
				).getLength(),
				b.getElementsByTagName(
					"reference"
				).getLength()));

		for (Element component : pending) {
			// Only the implementation class's no-argument constructor runs, and the instance is
			// never passed to an activate, modified or deactivate method named in the description,
			// where Declarative Services would call that method.
			Object instance = Class.forName(
				((Element)component.getElementsByTagName(
					"implementation"
				).item(
					0
				)).getAttribute(
					"class"
				)
			).getConstructor(
			).newInstance();
			Hashtable<String, Object> properties = new Hashtable<>();
			NodeList nodeList = component.getElementsByTagName("property");

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element property = (Element)nodeList.item(i);
				// Only the value attribute is read, and only the Integer type is converted: other
				// typed values stay strings, and a property whose values sit in the element's
				// body, which Declarative Services turns into an array, becomes an empty string
				// here.
				String value = property.getAttribute("value");

				properties.put(
					property.getAttribute("name"),
					property.getAttribute(
						"type"
					).equals(
						"Integer"
					) ? (Object)Integer.valueOf(value) : value);
			}

			// A component that has a reference with no service yet is skipped for the rest of the
			// run, where Declarative Services would activate it once the service appeared; the
			// sort by reference count lets components with fewer references register first.
			if (!_bindReferences(component, instance)) {
				continue;
			}

			nodeList = component.getElementsByTagName("provide");

			for (int i = 0; i < nodeList.getLength(); i++) {
				String interfaceName = ((Element)nodeList.item(
					i
				)).getAttribute(
					"interface"
				);

				_bundleContext.registerService(
					interfaceName, instance, properties);

				if (interfaceName.equals("javax.portlet.Portlet")) {
					String portletName = (String)properties.get(
						"javax.portlet.name");
					State.Fn name = args -> portletName;

					_bundleContext.registerService(
						Portlet.class,
						Services.fake(
							Portlet.class, "getPortletId/0", name,
							"getPortletName/0", name, "getRootPortletId/0",
							name),
						properties);
				}
			}
		}
	}

	private boolean _bindReferences(Element component, Object instance)
		throws Exception {

		NodeList nodeList = component.getElementsByTagName("reference");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element reference = (Element)nodeList.item(i);
			String target = reference.getAttribute("target");
			ServiceReference<?>[] serviceReferences =
				_bundleContext.getServiceReferences(
					reference.getAttribute("interface"),
					target.isEmpty() ? null : target);

			// The cardinality and policy attributes are not read, so an optional reference with no
			// service leaves the component unsatisfied, and a multiple reference gets a single
			// service.
			if (serviceReferences == null) {
				unsatisfied.add(
					component.getAttribute("name") + ": reference " +
						reference.getAttribute("name") + " " + target);

				return false;
			}

			Field field = instance.getClass(
			).getDeclaredField(
				reference.getAttribute("field")
			);

			field.setAccessible(true);
			// The first reference in the array is bound, not the one of highest service ranking
			// that Declarative Services chooses for a unary reference.
			field.set(instance, _bundleContext.getService(serviceReferences[0]));
		}

		return true;
	}

	/**
	 * Only the company, the scope and site group, the user, the locale, the time zone and the
	 * portlet id are set, so other getters such as getLayout or getPermissionChecker return null,
	 * where the portal fills them for each request.
	 */
	private ThemeDisplay _themeDisplay() throws Exception {
		Map<String, Object> settings = state.settings("themeDisplay");
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(
			state.model(
				Company.class,
				state.first("Company", "companyId", settings.get("companyId"))));
		themeDisplay.setScopeGroupId(State.toLong(settings.get("scopeGroupId")));
		themeDisplay.setSiteGroupId(State.toLong(settings.get("scopeGroupId")));
		themeDisplay.setUser(
			state.model(
				User.class,
				state.first("User", "userId", settings.get("userId"))));
		themeDisplay.setLocale(
			State.locale(settings.getOrDefault("languageId", "en_US")));
		themeDisplay.setTimeZone(
			TimeZone.getTimeZone(
				String.valueOf(settings.getOrDefault("timeZoneId", "UTC"))));
		themeDisplay.getPortletDisplay().setId(PORTLET_NAME);

		return themeDisplay;
	}

	private Web _web(Map<String, String[]> parameters) throws Exception {
		// The portlet preferences start empty rather than from the portlet's stored preferences,
		// so a command reads only the defaults it passes.
		Web web = new Web(
			_services, PORTLET_NAME, parameters,
			Services.preferences("<portlet-preferences />"));

		web.attributes.put(WebKeys.THEME_DISPLAY, _themeDisplay());

		return web;
	}

	private static boolean _started;

	private final BundleContext _bundleContext;
	private final Services _services;

}
