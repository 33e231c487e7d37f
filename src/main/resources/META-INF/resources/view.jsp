<%@ page import="as.asac.asacutils.web.util.AdminDataBaseUtil" %>
<%@ page import="as.asac.asacutils.web.utils.DDMTemplateUtils" %>
<%@ page import="as.asac.asacutils.web.utils.DataBaseUtils" %>
<%@ page import="com.liferay.dynamic.data.mapping.model.DDMStructure" %>
<%@ page import="com.liferay.dynamic.data.mapping.model.DDMTemplate" %>
<%@ page import="com.liferay.journal.model.JournalArticle" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.ParamUtil" %>
<%@ page import="com.liferay.portal.kernel.util.PortalUtil" %>
<%@ page import="com.liferay.portal.kernel.util.Validator" %>
<%@ page import="java.util.List" %>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %>

<portlet:defineObjects />
<liferay-theme:defineObjects />

<%
String tabs = ParamUtil.getString(request, "tabs", "database");
String[] allTabs = {"database", "pages", "journalarticles", "documents", "logs", "users", "templates"};
%>

<p>
<% for (String tab : allTabs) { %>
	<a href="<portlet:renderURL><portlet:param name="tabs" value="<%= tab %>" /></portlet:renderURL>"><%= tab.equals(tabs) ? "<b>" + tab + "</b>" : tab %></a> |
<% } %>
</p>

<% if (tabs.equals("database")) { %>
	<%
	String sql = ParamUtil.getString(request, "sql");
	String sqlException = ParamUtil.getString(request, "sqlException");
	String table = ParamUtil.getString(request, "table");
	List<String> columns = (List<String>)request.getAttribute("columns");
	List<Object[]> values = (List<Object[]>)request.getAttribute("values");
	%>
	<form action="<portlet:actionURL name="/database/query" />" method="post">
		<textarea name="<portlet:namespace />sql" rows="6" cols="100"><%= HtmlUtil.escape(sql) %></textarea><br />
		<button type="submit">Query</button>
		<button type="submit" formaction="<portlet:actionURL name="/database/update" />">Update</button>
	</form>
	<% if (Validator.isNotNull(sqlException)) { %>
		<pre><%= HtmlUtil.escape(sqlException) %></pre>
	<% } %>
	<% if (columns != null) { %>
		<table border="1">
			<tr><% for (String column : columns) { %><th><%= HtmlUtil.escape(column) %></th><% } %></tr>
			<% for (Object[] row : values) { %>
				<tr><% for (Object value : row) { %><td><%= HtmlUtil.escape(String.valueOf(value)) %></td><% } %></tr>
			<% } %>
		</table>
	<% } %>
	<form action="<portlet:renderURL />" method="post">
		<input name="<portlet:namespace />tabs" type="hidden" value="database" />
		<select name="<portlet:namespace />table">
			<% for (String curTable : DataBaseUtils.getTables()) { %>
				<option <%= curTable.equals(table) ? "selected" : "" %>><%= HtmlUtil.escape(curTable) %></option>
			<% } %>
		</select>
		<button type="submit">Columns</button>
	</form>
	<% if (Validator.isNotNull(table)) { %>
		<ul><% for (String column : AdminDataBaseUtil.showColumns(table)) { %><li><%= HtmlUtil.escape(column) %></li><% } %></ul>
	<% } %>
<% } else if (tabs.equals("pages")) { %>
	<form action="<portlet:actionURL name="/layouts/replace/friendlyurl" />" method="post">
		plid (-1: all public pages) <input name="<portlet:namespace />plid" value="-1" />
		<label><input name="<portlet:namespace />childrenLayouts" type="checkbox" value="true" /> childrenLayouts</label><br />
		searchText <input name="<portlet:namespace />searchText" /> replaceText <input name="<portlet:namespace />replaceText" />
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Replace friendly URLs</button>
	</form>
	<form action="<portlet:actionURL name="/layouts/update/layouttemplateid" />" method="post">
		layoutId <input name="<portlet:namespace />layoutId" /> themeId <input name="<portlet:namespace />themeId" />
		layoutTemplateId <input name="<portlet:namespace />layoutTemplateId" /><br />
		<% for (String flag : new String[] {"privateLayout", "level1", "levelAll", "updateAllLayouts", "update"}) { %>
			<label><input name="<portlet:namespace /><%= flag %>" type="checkbox" value="true" /> <%= flag %></label>
		<% } %>
		<button type="submit">Update pages</button>
	</form>
<% } else if (tabs.equals("journalarticles")) { %>
	<%
	List<JournalArticle> articles = (List<JournalArticle>)request.getAttribute("articles");
	%>
	<form action="<portlet:actionURL name="/journalarticles/duplicate" />" method="post">
		articleId <input name="<portlet:namespace />articleId" /> total <input name="<portlet:namespace />total" value="1" />
		<button type="submit">Duplicate</button>
	</form>
	<form action="<portlet:actionURL name="/journalarticles/search" />" method="post">
		<% for (String field : new String[] {"articleId", "keywords", "text", "structureId", "structureKey", "assetCategoryIds", "assetTagNames", "replaceText"}) { %>
			<%= field %> <input name="<portlet:namespace /><%= field %>" />
		<% } %>
		<label><input name="<portlet:namespace />replace" type="checkbox" value="true" /> replace</label>
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Search</button>
	</form>
	<% if (articles != null) { %>
		<table border="1">
			<% for (JournalArticle article : articles) { %>
				<tr><td><%= HtmlUtil.escape(article.getArticleId()) %></td><td><%= HtmlUtil.escape(article.getTitle(locale)) %></td><td><%= HtmlUtil.escape(article.getUrlTitle()) %></td></tr>
			<% } %>
		</table>
	<% } %>
	<form action="<portlet:actionURL name="/journalarticles/displaypage" />" method="post">
		<% for (String field : new String[] {"structureId", "assetCategoryIds", "plid", "layoutPageTemplateEntryId"}) { %>
			<%= field %> <input name="<portlet:namespace /><%= field %>" />
		<% } %>
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Set display page</button>
	</form>
	<form action="<portlet:actionURL name="/journalarticles/defaulttemplate" />" method="post">
		<select name="<portlet:namespace />templateId">
			<% for (DDMTemplate template : DDMTemplateUtils.getDDMTemplatesByresourceClassNameId(scopeGroupId, PortalUtil.getClassNameId(JournalArticle.class))) { %>
				<option value="<%= template.getTemplateId() %>"><%= HtmlUtil.escape(template.getName(locale)) %></option>
			<% } %>
		</select>
		<select name="<portlet:namespace />scope"><option>group</option><option value="all">all sites</option></select>
		deleteTemplateIds <input name="<portlet:namespace />deleteTemplateIds" />
		<label><input name="<portlet:namespace />setAsDefault" type="checkbox" value="true" /> setAsDefault</label>
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Default template</button>
	</form>
	<form action="<portlet:resourceURL id="/journalarticles/download" />" method="post">
		articleId <input name="<portlet:namespace />articleId" />
		<button type="submit">Download content</button>
	</form>
<% } else if (tabs.equals("documents")) { %>
	<form action="<portlet:actionURL name="/documents/documentspermissions" />" method="post">
		folderId <input name="<portlet:namespace />folderId" /> roleId <input name="<portlet:namespace />roleId" /><br />
		<% for (String actionId : new String[] {"VIEW", "UPDATE", "DELETE", "PERMISSIONS", "ADD_DOCUMENT", "ADD_SUBFOLDER", "ACCESS"}) { %>
			<label><input name="<portlet:namespace />dlFolderActionIds" type="checkbox" value="<%= actionId %>" /> <%= actionId %></label>
		<% } %>
		<br />
		<% for (String actionId : new String[] {"VIEW", "UPDATE", "DELETE", "PERMISSIONS", "ADD_DISCUSSION"}) { %>
			<label><input name="<portlet:namespace />dlFileEntryActionIds" type="checkbox" value="<%= actionId %>" /> <%= actionId %></label>
		<% } %>
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Set permissions</button>
	</form>
<% } else if (tabs.equals("logs")) { %>
	<form action="<portlet:actionURL name="/logs/addLogLevel" />" method="post">
		name <input name="<portlet:namespace />name" />
		<select name="<portlet:namespace />priority">
			<% for (String priority : new String[] {"OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"}) { %>
				<option><%= priority %></option>
			<% } %>
		</select>
		<button type="submit">Set level</button>
	</form>
<% } else if (tabs.equals("users")) { %>
	<form action="<portlet:actionURL name="/users/senduserverificationcode" />" method="post">
		<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(themeDisplay.getURLCurrent()) %>" />
		userEmail <input name="<portlet:namespace />userEmail" />
		<label><input name="<portlet:namespace />deleteTickets" type="checkbox" value="true" /> deleteTickets</label>
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Send verification</button>
	</form>
<% } else if (tabs.equals("templates")) { %>
	<%
	String searchText = ParamUtil.getString(request, "searchText");
	boolean adt = ParamUtil.getBoolean(request, "adt");
	boolean exact = ParamUtil.getBoolean(request, "exact");
	List<DDMTemplate> templates = (List<DDMTemplate>)request.getAttribute("templates");

	if ((templates == null) && Validator.isNotNull(searchText)) {
		templates = DDMTemplateUtils.searchTemplates(searchText, adt, exact, themeDisplay);
	}

	long structureClassNameId = PortalUtil.getClassNameId(DDMStructure.class);
	%>
	<form action="<portlet:actionURL name="/ddmtemplates/search" />" method="post">
		searchText <input name="<portlet:namespace />searchText" value="<%= HtmlUtil.escapeAttribute(searchText) %>" />
		<label><input name="<portlet:namespace />adt" type="checkbox" value="true" /> adt</label>
		<button type="submit">Search templates</button>
	</form>
	<form action="<portlet:actionURL name="/ddmtemplates/update" />" method="post">
		templateId (-1: all) <input name="<portlet:namespace />templateId" value="-1" />
		currentText <input name="<portlet:namespace />currentText" /> newText <input name="<portlet:namespace />newText" />
		<label><input name="<portlet:namespace />adt" type="checkbox" value="true" /> adt</label>
		<label><input name="<portlet:namespace />update" type="checkbox" value="true" /> update</label>
		<button type="submit">Replace in templates</button>
	</form>
	<form action="<portlet:resourceURL id="/ddmtemplates/templates" />" method="post">
		structureId <input name="<portlet:namespace />structureId" />
		<button type="submit">Structure templates (JSON)</button>
	</form>
	<% if (templates != null) { %>
		<form action="<portlet:actionURL name="/ddmtemplates/deletetemplates" />" id="<portlet:namespace />deleteTemplatesForm" method="post">
			<input name="<portlet:namespace />searchText" type="hidden" value="<%= HtmlUtil.escapeAttribute(searchText) %>" />
			<input name="<portlet:namespace />adt" type="hidden" value="<%= adt %>" />
			<input name="<portlet:namespace />exact" type="hidden" value="<%= exact %>" />
			<button type="submit">Delete selected</button>
		</form>
		<table border="1">
			<% for (DDMTemplate template : templates) { %>
				<tr>
					<td><input form="<portlet:namespace />deleteTemplatesForm" name="<portlet:namespace />templateIds" type="checkbox" value="<%= template.getTemplateId() %>" /></td>
					<td><%= template.getTemplateId() %></td>
					<td><%= HtmlUtil.escape(template.getName(locale)) %></td>
					<td>
						<form action="<portlet:actionURL name="/ddmtemplates/delete" />" method="post">
							<input name="<portlet:namespace />templateId" type="hidden" value="<%= template.getTemplateId() %>" />
							<input name="<portlet:namespace />searchText" type="hidden" value="<%= HtmlUtil.escapeAttribute(searchText) %>" />
							<input name="<portlet:namespace />adt" type="hidden" value="<%= adt %>" />
							<input name="<portlet:namespace />exact" type="hidden" value="<%= exact %>" />
							<button type="submit">Delete</button>
						</form>
					</td>
					<td>
						<% if (template.getClassNameId() == structureClassNameId) { %>
							<form action="<portlet:actionURL name="/ddmtemplates/move" />" method="post">
						<% } else { %>
							<form action="<portlet:actionURL name="/ddmtemplates/adtmove" />" method="post">
						<% } %>
							<input name="<portlet:namespace />templateId" type="hidden" value="<%= template.getTemplateId() %>" />
							scopeId <input name="<portlet:namespace />scopeId" value="<%= template.getGroupId() %>" />
							<button type="submit">Move</button>
						</form>
					</td>
				</tr>
			<% } %>
		</table>
	<% } %>
<% } %>
