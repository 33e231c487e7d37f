/*
 * Checks the branches the jobs rely on, grouped by part: bad or empty SQL, writes that happen only
 * with update=true, page scopes, merging of stored log levels, article search filters, template
 * scopes and unknown ids. It reuses JobsTest's static helpers and a new Host from the same state
 * file before every test. A one-row asac_rules table is created before each test and dropped after
 * it. Many assertions look at the reply's changes section, where empty changed, added or deleted
 * maps show that a command wrote nothing.
 */
package as.asac.asacutils.web;

import static as.asac.asacutils.web.JobsTest.action;
import static as.asac.asacutils.web.JobsTest.record;
import static as.asac.asacutils.web.JobsTest.resource;
import static as.asac.asacutils.web.JobsTest.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.asacutils.web.util.AdminDataBaseUtil;
import as.asac.asacutils.web.utils.DDMTemplateUtils;

import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import portal.standin.Host;
import portal.standin.State;

/**
 * The rules and branches that the jobs rest on, grouped by part.
 */
public class RulesTest {

	@BeforeEach
	public void setUp() throws Exception {
		// A new host per test, so records put or changed here do not reach other tests.
		host = new Host(Path.of("stubs/example-state.json"), new File("target/classes"));

		sql("CREATE TABLE IF NOT EXISTS asac_rules (id INT PRIMARY KEY, name VARCHAR(20))");
		// One row, id 1 named one, which the database tests read and rename.
		sql("INSERT INTO asac_rules VALUES (?, ?)", 1, "one");
	}

	@AfterEach
	public void tearDown() throws Exception {
		// Dropping the table lets the next setUp insert row 1 again without a primary key clash.
		sql("DROP TABLE IF EXISTS asac_rules");
	}

	// Database

	@Test
	public void testBadStatementIsReportedWhileTheOthersRun() throws Exception {
		// Statements split at ";\n" run one by one: the failing one is named in the sqlException
		// render parameter, while the others still run, so the query returns the second select's
		// row and the update still renames the row.
		JSONObject query = action(host, "/database/query", "sql=SELECT id FROM asac_missing;\nSELECT name FROM asac_rules");
		JSONObject update = action(host, "/database/update", "sql=UPDATE asac_missing SET id = 2;\nUPDATE asac_rules SET name = 'uno'");

		assertTrue(query.getJSONObject("renderParameters").getString("sqlException").contains("asac_missing"));
		assertEquals("one", query.getJSONObject("attributes").getJSONArray("values").getJSONArray(0).get(0));
		assertTrue(update.getJSONObject("renderParameters").getString("sqlException").contains("asac_missing"));
		assertEquals("uno", action(host, "/database/query", "sql=SELECT name FROM asac_rules").getJSONObject("attributes").getJSONArray("values").getJSONArray(0).get(0));
	}

	@Test
	public void testEmptySqlDoesNothing() throws Exception {
		// An empty sql runs nothing: only tabs is set, with no sqlException key, and no attributes
		// are added.
		JSONObject result = action(host, "/database/query", "sql=");

		assertEquals(Map.of("tabs", "database"), result.getJSONObject("renderParameters").toMap());
		assertTrue(result.getJSONObject("attributes").isEmpty());
	}

	@Test
	public void testColumnsOfANameThatIsNotATable() {
		// A name that carries a second statement gives an empty list, and the next check shows the
		// table still there with both its columns.
		assertEquals(List.of(), AdminDataBaseUtil.showColumns("asac_rules; DROP TABLE asac_rules"));
		assertEquals(List.of("id", "name"), AdminDataBaseUtil.showColumns("asac_rules"));
	}

	// Pages

	@Test
	public void testDryRunChangesNoPage() throws Exception {
		// Without update=true both page jobs report empty changed and added maps.
		JSONObject urls = action(host, "/layouts/replace/friendlyurl", "plid=-1", "searchText=old", "replaceText=new");
		JSONObject templates = action(host, "/layouts/update/layouttemplateid", "updateAllLayouts=true", "themeId=dialect");

		assertTrue(urls.getJSONObject("changes").getJSONObject("changed").isEmpty());
		assertTrue(urls.getJSONObject("changes").getJSONObject("added").isEmpty());
		assertTrue(templates.getJSONObject("changes").getJSONObject("changed").isEmpty());
	}

	@Test
	public void testOnePageWithAndWithoutItsChildren() throws Exception {
		// plid=1002 alone changes that page only; its child 1003 keeps the old URL.
		action(host, "/layouts/replace/friendlyurl", "plid=1002", "searchText=old", "replaceText=new", "update=true");

		assertEquals("/new-news", record(host, "Layout", "plid", 1002).get("friendlyURL"));
		assertEquals("/old-news-archive", record(host, "Layout", "plid", 1003).get("friendlyURL"));

		// With childrenLayouts=true the pages below it change too, here 1003 and 1004.
		action(host, "/layouts/replace/friendlyurl", "plid=1002", "childrenLayouts=true", "searchText=old", "replaceText=new", "update=true");

		assertEquals("/new-news-archive", record(host, "Layout", "plid", 1003).get("friendlyURL"));
		assertEquals("/new-news-2019", record(host, "Layout", "plid", 1004).get("friendlyURL"));
	}

	@Test
	public void testLevelOneAndAllLevelsChangeOnlyTheChildren() throws Exception {
		// level1 changes only the first level below page 2: 1003 takes the theme while 1002 and
		// 1004 keep theirs.
		action(host, "/layouts/update/layouttemplateid", "layoutId=2", "level1=true", "themeId=one", "update=true");

		assertEquals("classic_WAR_classictheme", record(host, "Layout", "plid", 1002).get("themeId"));
		assertEquals("one", record(host, "Layout", "plid", 1003).get("themeId"));
		assertEquals("classic_WAR_classictheme", record(host, "Layout", "plid", 1004).get("themeId"));

		// levelAll reaches deeper pages as well, such as 1004.
		action(host, "/layouts/update/layouttemplateid", "layoutId=2", "levelAll=true", "themeId=all", "update=true");

		assertEquals("all", record(host, "Layout", "plid", 1004).get("themeId"));

		// With no level flag page 1 keeps its theme, as the assertion below shows.
		action(host, "/layouts/update/layouttemplateid", "layoutId=1", "themeId=home", "update=true");

		assertEquals("classic_WAR_classictheme", record(host, "Layout", "plid", 1001).get("themeId"));
	}

	// Logs

	@Test
	public void testLogsPreferenceIsMergedOrStartedWhenEmpty() throws Exception {
		// Seeds stored preferences holding a JSON map of logger levels, which the next action must
		// merge into rather than replace.
		Map<String, Object> preferences = host.state.add("PortletPreferences", new LinkedHashMap<>(Map.of("companyId", 20097, "ownerId", 0, "ownerType", 1, "plid", 0, "portletId", Host.PORTLET_NAME, "preferences", "<portlet-preferences><preference><name>logs</name><value>{\"a.b\":\"WARN\"}</value></preference></portlet-preferences>")));

		action(host, "/logs/addLogLevel", "name=c.d", "priority=ERROR");

		// The new level is added after the existing one, giving a.b then c.d in one map.
		assertTrue(String.valueOf(record(host, "PortletPreferences").get("preferences")).contains("{&#34;a.b&#34;:&#34;WARN&#34;,&#34;c.d&#34;:&#34;ERROR&#34;}"));

		// Replacing the preferences with an empty element sends the next action down the path that
		// starts a new map.
		preferences.put("preferences", "<portlet-preferences />");

		action(host, "/logs/addLogLevel", "name=e.f", "priority=INFO");

		assertTrue(String.valueOf(record(host, "PortletPreferences").get("preferences")).contains("{&#34;e.f&#34;:&#34;INFO&#34;}"));
		// Both saves update the same record in place; no second PortletPreferences record is
		// added.
		assertEquals(1, host.state.all("PortletPreferences").size());
	}

	// Users

	@Test
	public void testDeletedTicketsSendTheVerificationToTheCurrentAddress() throws Exception {
		// Without update=true deleting tickets changes nothing.
		JSONObject dryRun = action(host, "/users/senduserverificationcode", "userEmail=jane@example.com", "deleteTickets=true");

		assertTrue(dryRun.getJSONObject("changes").getJSONObject("changed").isEmpty());

		// With update=true ticket 20150 is deleted and the mail goes to the address given, not the
		// other address used in JobsTest.
		action(host, "/users/senduserverificationcode", "userEmail=jane@example.com", "deleteTickets=true", "update=true");

		assertNull(record(host, "Ticket", "ticketId", 20150));
		assertEquals("jane@example.com", record(host, "MailMessage").get("to"));
	}

	// Web content

	@Test
	public void testSearchFilters() throws Exception {
		// Each filter alone: article id, text in content, keywords, a category parameter with a
		// suffix, and structure together with article id.
		assertEquals(List.of("WELCOME"), articleIds("articleId=WELCOME"));
		assertEquals(List.of("NEWS-2"), articleIds("text=More"));
		assertEquals(List.of("NEWS-2"), articleIds("keywords=Second"));
		assertEquals(List.of("WELCOME"), articleIds("assetCategoryIds_60000=60001"));
		assertEquals(List.of("NEWS-2"), articleIds("structureId=30001", "articleId=NEWS-2"));
		// A tag and a category that no article shares give no result, so the filters must all hold
		// at once.
		assertEquals(List.of(), articleIds("assetTagNames=news", "assetCategoryIds=60002"));
	}

	@Test
	public void testReplaceWithoutUpdateChangesNoArticle() throws Exception {
		// replace without update still lists the two matches but records no change.
		JSONObject result = action(host, "/journalarticles/search", "text=old", "replace=true", "replaceText=new");

		assertEquals(2, result.getJSONObject("attributes").getJSONArray("articles").length());
		assertTrue(result.getJSONObject("changes").getJSONObject("changed").isEmpty());
	}

	@Test
	public void testDefaultDisplayPageTemplateUpdatesTheExistingEntry() throws Exception {
		// Seeds an existing entry of type 2 for classPK 40000, which the action must update
		// instead of adding a second.
		host.state.add("AssetDisplayPageEntry", new LinkedHashMap<>(Map.of("groupId", 20121, "classNameId", 20001, "classPK", 40000, "layoutPageTemplateEntryId", 0, "type", 2)));

		action(host, "/journalarticles/displaypage", "structureId=30001", "assetCategoryIds=60001", "layoutPageTemplateEntryId=70001", "update=true");

		// Still one entry, now pointing to page template entry 70001 with type 1.
		assertEquals(1, host.state.all("AssetDisplayPageEntry").size());
		assertEquals(70001L, State.toLong(record(host, "AssetDisplayPageEntry").get("layoutPageTemplateEntryId")));
		assertEquals(1L, State.toLong(record(host, "AssetDisplayPageEntry").get("type")));
	}

	@Test
	public void testSetAsDefaultTemplateInAllSites() throws Exception {
		// setAsDefault with scope all changes nothing without update=true.
		JSONObject dryRun = action(host, "/journalarticles/defaulttemplate", "templateId=30102", "scope=all", "setAsDefault=true");

		assertTrue(dryRun.getJSONObject("changes").getJSONObject("changed").isEmpty());

		// Gives template 30101 a publish date so the next call must clear it.
		record(host, "DDMTemplate", "templateId", 30101).put("lastPublishDate", "2024-05-01T00:00:00Z");

		action(host, "/journalarticles/defaulttemplate", "templateId=30102", "scope=all", "setAsDefault=true", "update=true");

		// After the update 30102 holds its publish date, 30101's is null, and article 40001 keeps
		// its template key, so this path does not relink articles.
		assertEquals("2024-02-10T09:00:00Z", record(host, "DDMTemplate", "templateId", 30102).get("lastPublishDate"));
		assertNull(record(host, "DDMTemplate", "templateId", 30101).get("lastPublishDate"));
		assertEquals("NEWS-FULL", record(host, "JournalArticle", "id", 40001).get("DDMTemplateKey"));
	}

	@Test
	public void testResourcesForUnknownArticleAndStructure() throws Exception {
		// The article id is passed with markup characters to show that the reply body escapes
		// them.
		JSONObject article = resource(host, "/journalarticles/download", "articleId=<b>");
		JSONObject structure = resource(host, "/ddmtemplates/templates", "structureId=1");

		assertEquals("JournalArticle [NOT-FOUNT] {articleId: &lt;b&gt;}\n", article.get("body"));
		// An unknown structure gives an empty body rather than an empty JSON object.
		assertEquals("", structure.get("body"));
	}

	// Documents

	@Test
	public void testUnknownRoleOrDryRunSetsNoPermission() throws Exception {
		// An unknown role with update=true, and a known role without it, both leave no
		// ResourcePermission record.
		action(host, "/documents/documentspermissions", "folderId=80001", "roleId=1", "dlFolderActionIds=VIEW", "update=true");
		action(host, "/documents/documentspermissions", "folderId=80001", "roleId=20112", "dlFolderActionIds=VIEW");

		assertTrue(host.state.all("ResourcePermission").isEmpty());
	}

	// Templates

	@Test
	public void testTemplateSearchExactOrContainsAndADTs() throws Exception {
		// searchTemplates needs a ThemeDisplay with a scope group and a locale; its two flags are
		// adt and then exact.
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setScopeGroupId(20121);
		themeDisplay.setLocale(Locale.US);

		// Without exact a part of the script matches, with exact only the whole script, and
		// "entries" is found only when adt is true.
		assertEquals(1, DDMTemplateUtils.searchTemplates("getData()}</p>", false, false, themeDisplay).size());
		assertEquals(0, DDMTemplateUtils.searchTemplates("getData()}</p>", false, true, themeDisplay).size());
		assertEquals(1, DDMTemplateUtils.searchTemplates("<p>${summary.getData()}</p>", false, true, themeDisplay).size());
		assertEquals(0, DDMTemplateUtils.searchTemplates("entries", false, false, themeDisplay).size());
		assertEquals(1, DDMTemplateUtils.searchTemplates("entries", true, false, themeDisplay).size());
		assertEquals(1, action(host, "/ddmtemplates/search", "searchText=entries", "adt=true").getJSONObject("attributes").getJSONArray("templates").length());
	}

	@Test
	public void testReplaceInAllTemplatesAndADTs() throws Exception {
		// templateId=-1 takes every ordinary template, but without update=true nothing is written.
		action(host, "/ddmtemplates/update", "templateId=-1", "currentText=getData", "newText=getValue");

		assertEquals("<h1>${title.getData()}</h1>", record(host, "DDMTemplate", "templateId", 30101).get("script"));

		// With update=true get becomes read in 30101 and 30102, while display template 30103 keeps
		// getTitle.
		action(host, "/ddmtemplates/update", "templateId=-1", "currentText=get", "newText=read", "update=true");

		assertEquals("<h1>${title.readData()}</h1>", record(host, "DDMTemplate", "templateId", 30101).get("script"));
		assertEquals("<p>${summary.readData()}</p>", record(host, "DDMTemplate", "templateId", 30102).get("script"));
		assertTrue(String.valueOf(record(host, "DDMTemplate", "templateId", 30103).get("script")).contains("getTitle"));

		// templateId=0 with adt=true reaches the display templates, so 30103 changes.
		action(host, "/ddmtemplates/update", "templateId=0", "currentText=getTitle", "newText=readTitle", "adt=true", "update=true");

		assertTrue(String.valueOf(record(host, "DDMTemplate", "templateId", 30103).get("script")).contains("readTitle"));
	}

	@Test
	public void testUnknownTemplateIsLoggedAndChangesNothing() throws Exception {
		JSONObject delete = action(host, "/ddmtemplates/delete", "templateId=99999", "searchText=News", "adt=true");
		JSONObject update = action(host, "/ddmtemplates/update", "templateId=99999", "currentText=get", "newText=read", "update=true");

		// An unknown id still sets the search render parameters, exact defaulting to "false", and
		// deletes nothing.
		assertEquals(Map.of("searchText", "News", "adt", "true", "exact", "false", "tabs", "templates"), delete.getJSONObject("renderParameters").toMap());
		assertTrue(delete.getJSONObject("changes").getJSONObject("deleted").isEmpty());
		assertTrue(update.getJSONObject("changes").getJSONObject("changed").isEmpty());
	}

	@Test
	public void testMovingATemplateToItsOwnGroupDoesNothing() throws Exception {
		// Group 20121 is the template's own group, so no change is recorded.
		JSONObject result = action(host, "/ddmtemplates/move", "templateId=30101", "scopeId=20121");

		assertTrue(result.getJSONObject("changes").getJSONObject("changed").isEmpty());
	}

	/**
	 * Runs a search with the given parameters and returns the articleId of each match in the order
	 * of the result.
	 */
	private List<Object> articleIds(String... parameters) throws Exception {
		JSONArray articles = action(host, "/journalarticles/search", parameters).getJSONObject("attributes").getJSONArray("articles");
		List<Object> articleIds = new java.util.ArrayList<>();

		for (int i = 0; i < articles.length(); i++) {
			articleIds.add(articles.getJSONObject(i).get("articleId"));
		}

		return articleIds;
	}

	/**
	 * Replaced in setUp before every test.
	 */
	private Host host;

}
