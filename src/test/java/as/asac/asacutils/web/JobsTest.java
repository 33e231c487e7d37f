/*
 * Runs each job of the portlet end to end: a Host built from a state JSON file and the compiled
 * classes dispatches action and resource commands by their mvc.command.name, and the assertions
 * read the returned JSON and the host's state records. setUp makes a new Host before every test,
 * so changes to records never carry from one test to the next. The asac_jobs table lives in the
 * database reached through DataAccess; it is created and filled before each test and dropped after
 * it. The static helpers action, resource, record and sql are reused by RulesTest.
 */
package as.asac.asacutils.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.web.util.AdminDataBaseUtil;
import as.asac.asacutils.web.utils.DDMTemplateUtils;
import as.asac.asacutils.web.utils.DataBaseUtils;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.Portlet;
import javax.portlet.PortletException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import portal.standin.Host;
import portal.standin.State;

/**
 * One test a job, through the commands as the stand-in host starts them, on the state file that
 * stubs/ ships and the MariaDB of this machine.
 */
public class JobsTest {

	/**
	 * Parameters are "key=value" strings read from index 0, and a repeated key gives several
	 * values, as with templateIds or dlFolderActionIds.
	 */
	public static JSONObject action(Host host, String name, String... parameters)
		throws Exception {

		// The reply holds attributes, renderParameters, changes (added, changed, deleted) and
		// redirect, which the tests inspect.
		return host.processAction(name, Host.parameters(parameters, 0));
	}

	/**
	 * Serves one resource command and keeps only the "resource" part of the reply, which holds the
	 * headers and the body string.
	 */
	public static JSONObject resource(Host host, String name, String... parameters)
		throws Exception {

		return host.serveResource(
			name, Host.parameters(parameters, 0)
		).getJSONObject(
			"resource"
		);
	}

	/**
	 * Returns the first record of the model whose fields match the alternating name, value pairs,
	 * or null if none matches; with no pairs it is the first record of that model. A put on the
	 * returned map changes what later commands see.
	 */
	public static Map<String, Object> record(Host host, String model, Object... pairs) {
		return host.state.first(model, pairs);
	}

	/**
	 * Runs one statement with its values bound in order, parameter i + 1 taking values[i];
	 * try-with-resources closes the statement and then the connection even when execute throws.
	 */
	public static void sql(String sql, Object... values) throws Exception {
		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

			for (int i = 0; i < values.length; i++) {
				preparedStatement.setObject(i + 1, values[i]);
			}

			preparedStatement.execute();
		}
	}

	@BeforeEach
	public void setUp() throws Exception {
		// A new host for each test, loaded from the state file and the classes under
		// target/classes.
		host = new Host(Path.of("stubs/example-state.json"), new File("target/classes"));

		sql("CREATE TABLE IF NOT EXISTS asac_jobs (id INT PRIMARY KEY, name VARCHAR(20))");
		// Two rows, ids 1 and 2, which testQuery reads back in id order; the insert would clash on
		// the primary key if rows from an earlier run were left, which tearDown prevents.
		sql("INSERT INTO asac_jobs VALUES (?, ?), (?, ?)", 1, "one", 2, "two");
	}

	@AfterEach
	public void tearDown() throws Exception {
		// Dropping the table keeps the next setUp's insert from meeting rows that already exist.
		sql("DROP TABLE IF EXISTS asac_jobs");
	}

	@Test
	public void testPanelAppShownToCompanyAdminsWithItsPortlet() throws Exception {
		// The category is checked by key and by parent, and isShow is true for the first user in
		// the reply and false for the second.
		JSONObject result = host.panel();

		assertEquals("site_administration.site-apps", result.getJSONObject("category").get("key"));
		assertEquals("site_administration", result.getJSONObject("category").get("parent"));
		assertEquals(Host.PORTLET_NAME, result.getJSONObject("portlet").get("portletId"));
		assertTrue(result.getJSONArray("users").getJSONObject(0).getBoolean("isShow"));
		assertFalse(result.getJSONArray("users").getJSONObject(1).getBoolean("isShow"));
	}

	@Test
	public void testPortletAndItsViewPostToEveryCommand() throws Exception {
		// Checks the registered commands against view.jsp: every action command name must appear
		// as name="..." and every resource command name as id="...".
		BundleContext bundleContext = SystemBundleUtil.getBundleContext();
		// Takes the first portlet registered under the portlet name; if none is registered, next()
		// throws NoSuchElementException.
		ServiceReference<Portlet> portlet = bundleContext.getServiceReferences(
			Portlet.class, "(javax.portlet.name=" + Host.PORTLET_NAME + ")"
		).iterator().next();
		String view = Files.readString(
			Path.of("target/classes/META-INF/resources/view.jsp"));

		assertEquals("/view.jsp", portlet.getProperty("javax.portlet.init-param.view-template"));

		// The null filter takes every registered action command, not only this portlet's, so any
		// of them missing from view.jsp fails the test.
		for (ServiceReference<?> command : bundleContext.getServiceReferences(MVCActionCommand.class, null)) {
			assertTrue(view.contains("name=\"" + command.getProperty("mvc.command.name") + "\""));
		}

		for (ServiceReference<?> command : bundleContext.getServiceReferences(MVCResourceCommand.class, null)) {
			assertTrue(view.contains("id=\"" + command.getProperty("mvc.command.name") + "\""));
		}

		// view.jsp must hold a tabs.equals test for each of the seven tab values the commands set.
		for (String tab : new String[] {"database", "pages", "journalarticles", "documents", "logs", "users", "templates"}) {
			assertTrue(view.contains("tabs.equals(\"" + tab + "\")"));
		}
	}

	@Test
	public void testQuery() throws Exception {
		// Columns come in select order and values row by row, so getJSONArray(1).get(1) is row 2,
		// column name, which is "two".
		JSONObject result = action(host, "/database/query", "sql=SELECT id, name FROM asac_jobs ORDER BY id");

		assertEquals(List.of("id", "name"), result.getJSONObject("attributes").getJSONArray("columns").toList());
		assertEquals("two", result.getJSONObject("attributes").getJSONArray("values").getJSONArray(1).get(1));
		assertEquals("database", result.getJSONObject("renderParameters").get("tabs"));
		// On success sqlException is an empty string rather than absent, and tabs returns the
		// render to the database tab.
		assertEquals("", result.getJSONObject("renderParameters").get("sqlException"));
	}

	@Test
	public void testUpdate() throws Exception {
		// The update has to be visible to the later query, which runs as a separate command.
		action(host, "/database/update", "sql=UPDATE asac_jobs SET name = 'uno' WHERE id = 1");

		JSONObject result = action(host, "/database/query", "sql=SELECT name FROM asac_jobs WHERE id = 1");

		assertEquals("uno", result.getJSONObject("attributes").getJSONArray("values").getJSONArray(0).get(0));
	}

	@Test
	public void testTablesAndColumns() {
		// getTables must list the table made in setUp, and showColumns returns its column names in
		// table order.
		assertTrue(DataBaseUtils.getTables().contains("asac_jobs"));
		assertEquals(List.of("id", "name"), AdminDataBaseUtil.showColumns("asac_jobs"));
	}

	@Test
	public void testReplaceFriendlyURLsOfAllPublicPages() throws Exception {
		// plid=-1 takes every public page; old becomes new in the friendly URL and in each
		// localized URL, while private page 1005 keeps its old URL.
		JSONObject result = action(host, "/layouts/replace/friendlyurl", "plid=-1", "searchText=old", "replaceText=new", "update=true");

		assertEquals("/new-news", record(host, "Layout", "plid", 1002).get("friendlyURL"));
		assertEquals("/new-noticias", ((Map<?, ?>)record(host, "Layout", "plid", 1002).get("friendlyURLMap")).get("es_ES"));
		assertEquals("/old-private", record(host, "Layout", "plid", 1005).get("friendlyURL"));
		// Four IndexedDocument records are added by the change, and the render goes back to the
		// pages tab.
		assertEquals(4, result.getJSONObject("changes").getJSONObject("added").getJSONArray("IndexedDocument").length());
		assertEquals("pages", result.getJSONObject("renderParameters").get("tabs"));
	}

	@Test
	public void testUpdateAllLayoutsButTheDefaultPage() throws Exception {
		// With updateAllLayouts and update=true, page 1001 keeps its theme while 1003 takes the
		// new theme and its typeSettings hold only the layout template line.
		action(host, "/layouts/update/layouttemplateid", "updateAllLayouts=true", "themeId=dialect", "layoutTemplateId=2_columns_i", "update=true");

		assertEquals("classic_WAR_classictheme", record(host, "Layout", "plid", 1001).get("themeId"));
		assertEquals("dialect", record(host, "Layout", "plid", 1003).get("themeId"));
		assertEquals("layout-template-id=2_columns_i\n", record(host, "Layout", "plid", 1003).get("typeSettings"));
	}

	@Test
	public void testAddLogLevel() throws Exception {
		// The level is set on the live Log4j logger and also saved in the portlet's preferences,
		// so both are checked.
		action(host, "/logs/addLogLevel", "name=as.asac.jobs", "priority=DEBUG");

		assertEquals(Level.DEBUG, LogManager.getLogger("as.asac.jobs").getLevel());
		// The preference value is stored as JSON mapping logger name to level, with its quotes
		// escaped in the stored XML.
		assertTrue(String.valueOf(record(host, "PortletPreferences", "portletId", Host.PORTLET_NAME).get("preferences")).contains("{&#34;as.asac.jobs&#34;:&#34;DEBUG&#34;}"));
	}

	@Test
	public void testSendUserVerificationCode() throws Exception {
		// An address that matches no user adds nothing, so changes.added is an empty map.
		JSONObject unknown = action(host, "/users/senduserverificationcode", "userEmail=nobody@example.com", "update=true");

		assertEquals(Map.of(), unknown.getJSONObject("changes").getJSONObject("added").toMap());

		// For a known user the verified flag is cleared and a mail is sent to a different address
		// than the one given; redirect comes back as passed.
		JSONObject result = action(host, "/users/senduserverificationcode", "userEmail=jane@example.com", "update=true", "redirect=/web/guest");

		assertEquals(false, record(host, "User", "userId", 20140).get("emailAddressVerified"));
		assertEquals("jane.new@example.com", record(host, "MailMessage").get("to"));
		assertEquals("/web/guest", result.get("redirect"));
	}

	@Test
	public void testDuplicateArticle() throws Exception {
		// Copies article 40001 as a newer version 1.1 with changed content, so the duplicate must
		// start from the latest version.
		Map<String, Object> edited = new LinkedHashMap<>(record(host, "JournalArticle", "id", 40001));

		edited.putAll(Map.of("id", 40002, "version", 1.1, "content", "<root><dynamic-content>Hello from the new site</dynamic-content></root>"));
		host.state.add("JournalArticle", edited);

		// Two copies of WELCOME are made; they end as the last two records, five in all.
		action(host, "/journalarticles/duplicate", "articleId=WELCOME", "total=2");

		assertEquals(5, host.state.all("JournalArticle").size());
		// The second copy is titled with the suffix 2, and both copies carry the content of
		// version 1.1; four asset entries remain afterwards.
		assertEquals(Map.of("en_US", "Welcome 2"), host.state.all("JournalArticle").get(4).get("titleMap"));
		assertEquals(edited.get("content"), host.state.all("JournalArticle").get(3).get("content"));
		assertEquals(edited.get("content"), host.state.all("JournalArticle").get(4).get("content"));
		assertEquals(4, host.state.all("AssetEntry").size());
	}

	@Test
	public void testSearchAndReplaceInArticles() throws Exception {
		// Limited to WELCOME, Hello becomes Hi in its content.
		action(host, "/journalarticles/search", "articleId=WELCOME", "keywords=Hello", "replace=true", "replaceText=Hi", "update=true");

		// Selects by the news tag and the text old; two articles match and the first has urlTitle
		// welcome, while 40011's content gets new in place of old.
		JSONObject result = action(host, "/journalarticles/search", "assetTagNames=news", "text=old", "replace=true", "replaceText=new", "update=true");
		JSONArray articles = result.getJSONObject("attributes").getJSONArray("articles");

		assertEquals(2, articles.length());
		assertEquals("welcome", articles.getJSONObject(0).get("urlTitle"));
		assertTrue(String.valueOf(record(host, "JournalArticle", "id", 40011).get("content")).contains("More new news"));
		assertTrue(String.valueOf(record(host, "JournalArticle", "id", 40001).get("content")).contains("Hi from the new site"));
	}

	@Test
	public void testDisplayPageFromAPage() throws Exception {
		// Every article of structure 30001 gets page 1002 as its display page: the layoutUuid is
		// set on both the asset entry and the article.
		action(host, "/journalarticles/displaypage", "structureId=30001", "plid=1002", "update=true");

		assertEquals("6c1f4a84-news", record(host, "AssetEntry", "entryId", 50002).get("layoutUuid"));
		assertEquals("6c1f4a84-news", record(host, "JournalArticle", "id", 40001).get("layoutUuid"));
		// Type 2 marks a display page taken from a page; RulesTest shows type 1 when a page
		// template entry is given instead.
		assertEquals(2L, State.toLong(record(host, "AssetDisplayPageEntry", "classPK", 40010).get("type")));
	}

	@Test
	public void testDefaultTemplateRelinksArticlesAndDeletesTemplates() throws Exception {
		// Without update=true nothing is written, so template 30101 still exists afterwards.
		action(host, "/journalarticles/defaulttemplate", "templateId=30102", "scope=group", "deleteTemplateIds=30101");

		assertEquals("NEWS-FULL", record(host, "DDMTemplate", "templateId", 30101).get("templateKey"));

		// With update=true articles are relinked to template 30102, in their DDMTemplateKey and in
		// their DDMTemplateLink, and only then is 30101 deleted.
		action(host, "/journalarticles/defaulttemplate", "templateId=30102", "scope=group", "deleteTemplateIds=30101", "update=true");

		assertEquals("NEWS-SUMMARY", record(host, "JournalArticle", "id", 40001).get("DDMTemplateKey"));
		assertEquals(30102L, State.toLong(record(host, "DDMTemplateLink", "classPK", 40001).get("templateId")));
		assertNull(record(host, "DDMTemplate", "templateId", 30101));
	}

	@Test
	public void testDownloadArticleContent() throws Exception {
		// The Content-Disposition header makes the browser save the reply as an xml file, and the
		// body is the article's stored content unchanged.
		JSONObject resource = resource(host, "/journalarticles/download", "articleId=WELCOME");

		assertEquals("attachment; filename=\"welcome-10.xml\"", resource.getJSONObject("headers").get("Content-Disposition"));
		assertEquals(record(host, "JournalArticle", "id", 40001).get("content"), resource.get("body"));
	}

	@Test
	public void testDocumentsPermissions() throws Exception {
		// Folder action ids are applied in the order given to record 80002 and the file entry ids
		// to 81001, leaving four ResourcePermission records.
		action(host, "/documents/documentspermissions", "folderId=80001", "roleId=20112", "dlFolderActionIds=VIEW", "dlFolderActionIds=ADD_DOCUMENT", "dlFileEntryActionIds=VIEW", "update=true");

		assertEquals(List.of("VIEW", "ADD_DOCUMENT"), record(host, "ResourcePermission", "primKey", "80002").get("actionIds"));
		assertEquals(List.of("VIEW"), record(host, "ResourcePermission", "primKey", "81001").get("actionIds"));
		assertEquals(4, host.state.all("ResourcePermission").size());
		// An unknown folderId makes the command throw a PortletException instead of returning a
		// result.
		assertThrows(PortletException.class, () -> action(host, "/documents/documentspermissions", "folderId=99999", "roleId=20112", "dlFolderActionIds=VIEW", "update=true"));
	}

	@Test
	public void testSearchTemplates() throws Exception {
		// The match for summary is template 30102, and the render returns to the templates tab.
		JSONObject result = action(host, "/ddmtemplates/search", "searchText=summary");

		assertEquals(30102, result.getJSONObject("attributes").getJSONArray("templates").getJSONObject(0).get("templateId"));
		assertEquals("templates", result.getJSONObject("renderParameters").get("tabs"));
	}

	@Test
	public void testReplaceInTemplates() throws Exception {
		// Only template 30101 is changed; 30102 still holds getData in its script.
		action(host, "/ddmtemplates/update", "templateId=30101", "currentText=getData", "newText=getValue", "update=true");

		assertEquals("<h1>${title.getValue()}</h1>", record(host, "DDMTemplate", "templateId", 30101).get("script"));
		assertEquals("<p>${summary.getData()}</p>", record(host, "DDMTemplate", "templateId", 30102).get("script"));
	}

	@Test
	public void testDeleteTemplatesKeepsTheSearch() throws Exception {
		// A single delete first, then a batch of the other two ids, which leaves no DDMTemplate
		// records.
		action(host, "/ddmtemplates/delete", "templateId=30103");

		JSONObject result = action(host, "/ddmtemplates/deletetemplates", "templateIds=30101", "templateIds=30102", "searchText=News", "adt=true");

		assertTrue(host.state.all("DDMTemplate").isEmpty());
		// searchText and adt come back as render parameters, so the search shown before the delete
		// is kept.
		assertEquals("News", result.getJSONObject("renderParameters").get("searchText"));
		assertEquals("true", result.getJSONObject("renderParameters").get("adt"));
	}

	@Test
	public void testMoveTemplates() throws Exception {
		// move handles ordinary templates and adtmove display templates; each sets the template's
		// groupId to scopeId.
		action(host, "/ddmtemplates/move", "templateId=30101", "scopeId=20130");
		action(host, "/ddmtemplates/adtmove", "templateId=30103", "scopeId=20100");

		assertEquals(20130L, State.toLong(record(host, "DDMTemplate", "templateId", 30101).get("groupId")));
		assertEquals(20100L, State.toLong(record(host, "DDMTemplate", "templateId", 30103).get("groupId")));
	}

	@Test
	public void testStructureTemplatesAsJSON() throws Exception {
		JSONObject resource = resource(host, "/ddmtemplates/templates", "structureId=30001");
		// The body is a JSON string and is parsed again here; the two templates of structure 30001
		// come in a fixed order.
		JSONArray templates = new JSONObject(resource.getString("body")).getJSONArray("templates");

		assertEquals(2, templates.length());
		assertEquals("News full", templates.getJSONObject(0).get("name"));
		assertEquals("b7e0-news-summary", templates.getJSONObject(1).get("uuid"));
	}

	@Test
	public void testTemplatesByResourceClassName() {
		// Calls the helper directly for the two ids, without the host; a single template with key
		// CAROUSEL matches.
		List<DDMTemplate> templates = DDMTemplateUtils.getDDMTemplatesByresourceClassNameId(20121, 20004);

		assertEquals(1, templates.size());
		assertEquals("CAROUSEL", templates.get(0).getTemplateKey());
	}

	/**
	 * Replaced in setUp before every test.
	 */
	protected Host host;

}
