/*
 * Portlet action and resource handlers that delete DDM templates, move them to another group,
 * search their script text and rewrite it in bulk, plus a resource call that lists a structure's
 * templates as JSON. Each handler reads the ThemeDisplay from the request attribute and its inputs
 * through ParamUtil, then calls DDMTemplateLocalServiceUtil. The results go back as render
 * parameters, a request attribute or written output. The search and rewrite methods scan in two
 * passes over the scope group: first the templates tied to the DDMStructure class name, then, when
 * asked, the templates with classPK 0 whose class name is not DDMStructure. The only state the
 * methods share is the static logger.
 */
package as.asac.asacutils.web.utils;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers, so callers use it without making an instance.
 */
public class DDMTemplateUtils {

    private static Log log = LogFactoryUtil.getLog(DDMTemplateUtils.class);

    /**
     * Deletes every template whose id is in the multi-valued "templateIds" parameter, then passes
     * the list page's search state back so the same filtered list can render again.
     */
    public static void deleteTemplates(ActionRequest actionRequest, ActionResponse actionResponse) {

        // The THEME_DISPLAY attribute must be present, because the next line dereferences it
        // without a check.
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

        long scopeGroupId = themeDisplay.getScopeGroupId();
        @SuppressWarnings("unused")
        Locale locale = themeDisplay.getLocale();

        @SuppressWarnings("unused")
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        // Get the params
        long[] templateIds = ParamUtil.getLongValues(actionRequest, "templateIds");
        // ParamUtil falls back to "" for a missing string and to false for a missing boolean, so
        // the render parameters set below always get a value.
        String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        boolean exact = ParamUtil.getBoolean(actionRequest, "exact");

        log.debug("templateIds: " + StringUtil.merge(templateIds));
        log.debug("searchText: " + searchText);
        log.debug("adt: " + adt);
        log.debug("exact: " + exact);

        // The loop sits inside one try, so the first PortalException ends the loop: templates
        // deleted before it stay deleted and the later ids are not tried. An empty id array
        // deletes nothing.
        try {
            for (long templateId : templateIds) {
                DDMTemplateLocalServiceUtil.deleteDDMTemplate(templateId);
            }
        } catch (PortalException e) {
            log.error(e);
        }

        // Echoing searchText, adt and exact lets the next render rebuild the same search result
        // after the deletion.
        actionResponse.setRenderParameter("searchText", searchText);
        actionResponse.setRenderParameter("adt", String.valueOf(adt));
        actionResponse.setRenderParameter("exact", String.valueOf(exact));

    }

    /**
     * Single-id form of deleteTemplates, with the same search state passed back.
     */
    public static void deleteTemplate(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

        long scopeGroupId = themeDisplay.getScopeGroupId();
        @SuppressWarnings("unused")
        Locale locale = themeDisplay.getLocale();

        @SuppressWarnings("unused")
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        // Get the params
        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        boolean exact = ParamUtil.getBoolean(actionRequest, "exact");

        log.debug("templateId: " + templateId);
        log.debug("searchText: " + searchText);
        log.debug("adt: " + adt);
        log.debug("exact: " + exact);

        // A missing "templateId" is read as 0. Any PortalException from the delete is only logged,
        // and the render parameters are still set below.
        try {
            DDMTemplateLocalServiceUtil.deleteDDMTemplate(templateId);
        } catch (PortalException e) {
            log.error(e);
        }

        actionResponse.setRenderParameter("searchText", searchText);
        actionResponse.setRenderParameter("adt", String.valueOf(adt));
        actionResponse.setRenderParameter("exact", String.valueOf(exact));

    }

    /**
     * Runs a dynamic query for templates matching both groupId and resourceClassNameId. If the
     * query throws SystemException, it logs the error and returns the empty list created first, so
     * callers never get null from this path.
     */
    public static List<DDMTemplate> getDDMTemplatesByresourceClassNameId(long groupId, long resourceClassNameId) {

        List<DDMTemplate> results = new ArrayList<DDMTemplate>();

        DynamicQuery dynamicQuery = DDMTemplateLocalServiceUtil.dynamicQuery();

        dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));
        dynamicQuery.add(RestrictionsFactoryUtil.eq("resourceClassNameId", resourceClassNameId));

        try {
            // The service result replaces the initial empty list only when the query succeeds.
            results = DDMTemplateLocalServiceUtil.dynamicQuery(dynamicQuery);
        } catch (SystemException e) {
            log.error(e);
        }

        return results;
    }

    /**
     * Moves one template to the group given by "scopeId" by rewriting its groupId and saving it.
     */
    public static void ddmTemplatesADTMove(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();

        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        // Get the params
        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

        log.debug("templateId: " + templateId);
        log.debug("scopeId: " + scopeId);

        DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

        // Writes only when the template exists, scopeId is non-zero and differs from the current
        // group. A missing scopeId is read as 0, so nothing is written. Example: a template in
        // group 20 with scopeId 30 is moved, while scopeId 20 leaves it as it is.
        // ObjectUtils.equals compares the two boxed longs by value.
        if (Validator.isNotNull(ddmTemplate) && Validator.isNotNull(scopeId) && !ObjectUtils.equals(ddmTemplate.getGroupId(), scopeId)) {
            log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
            ddmTemplate.setGroupId(scopeId);
            // Only groupId changes before the save; every other field of the fetched model is
            // written back as loaded.
            DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
        }

    }

    /**
     * Same move as ddmTemplatesADTMove, but it logs at info level instead of debug.
     */
    public static void ddmTemplatesMove(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();

        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        // Get the params
        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

        log.info("templateId: " + templateId);
        log.info("scopeId: " + scopeId);

        DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

        if (Validator.isNotNull(ddmTemplate) && Validator.isNotNull(scopeId) && !ObjectUtils.equals(ddmTemplate.getGroupId(), scopeId)) {
            log.info("ddmTemplate: " + ddmTemplate.getName(locale));
            ddmTemplate.setGroupId(scopeId);
            DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
        }

    }

    /*
     * 
     * This procedure is used to search structures texts into Templates
     * 
     */
    public static void ddmTemplatesSearchTemplates(ActionRequest actionRequest, ActionResponse actionResponse) {

        // Collects the templates whose script contains "searchText" and hands them to the render
        // phase as the "templates" request attribute.
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();

        long structureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        // Get the params
        String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");

        if (log.isDebugEnabled()) {
            log.debug("searchText: " + searchText);
            log.debug("adt: " + adt);
        }

        // Both passes add to this list. Pass two excludes the DDMStructure class name that pass
        // one selects, so no template is added twice.
        List<DDMTemplate> templates = new ArrayList<DDMTemplate>();

        try {

            long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

            log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

            // 1. Group Templates

            List<DDMTemplate> groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, structureClassNameId);

            for (DDMTemplate ddmTemplate : groupTemplates) {

                log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
                try {

                    String oldTemplate = ddmTemplate.getScript();
                    // StringUtils.contains returns false when the script or the search text is
                    // null. An empty searchText, which is what a missing parameter becomes,
                    // matches every non-null script.
                    if (StringUtils.contains(oldTemplate, searchText)) {
                        templates.add(ddmTemplate);
                    }

                } catch (SystemException e) {
                    log.error(e);
                }
            }

            // 2. ADT Templates

            if (adt) {

                // classPK 0 selects the templates of the scope group that are not bound to any
                // particular record.
                long classPK = 0;

                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, classPK);

                log.debug("ddmTemplates: " + ddmTemplates.size());

                for (DDMTemplate ddmTemplate : ddmTemplates) {

                    // Skips templates already covered by pass one, leaving ADT-style templates
                    // whose class name is something other than DDMStructure.
                    if (ddmTemplate.getClassNameId() != ddmStructureClassNameId) {

                        log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
                        try {

                            String oldTemplate = ddmTemplate.getScript();
                            if (StringUtils.contains(oldTemplate, searchText)) {
                                templates.add(ddmTemplate);
                            }

                        } catch (SystemException e) {
                            log.error(e);
                        }

                    }
                }
            }

            // Set only when both passes finish. An outer SystemException leaves the attribute
            // unset rather than partly filled.
            actionRequest.setAttribute("templates", templates);

        } catch (SystemException e) {
            log.error(e);
        }

    }

    /*
     * 
     * This procedure is used to search structures texts into Templates
     * 
     */
    public static List<DDMTemplate> searchTemplates(String searchText, boolean adt, boolean exact, ThemeDisplay themeDisplay) {

        // Returns the matches instead of setting a request attribute, and adds an exact mode. The
        // ThemeDisplay supplies the scope group and the locale used for log names.
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();

        long structureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        if (log.isDebugEnabled()) {
            log.debug("searchText: " + searchText);
            log.debug("adt: " + adt);
            log.debug("exact: " + exact);
        }

        List<DDMTemplate> templates = new ArrayList<DDMTemplate>();

        try {

            long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

            log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

            // 1. Group Templates

            List<DDMTemplate> groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, structureClassNameId);

            for (DDMTemplate ddmTemplate : groupTemplates) {

                log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
                try {

                    String oldTemplate = ddmTemplate.getScript();
                    // In exact mode the whole script must equal searchText. Example: script "abc"
                    // with search "b" matches only when exact is false. With exact true only "abc"
                    // matches.
                    if (exact)  {
                        if (Objects.equals(oldTemplate, searchText)) {
                            templates.add(ddmTemplate);
                        }
                    }
                    else {
                        if (StringUtils.contains(oldTemplate, searchText)) {
                            templates.add(ddmTemplate);
                        }
                    }

                } catch (SystemException e) {
                    log.error(e);
                }
            }

            // 2. ADT Templates

            if (adt) {

                long classPK = 0;

                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, classPK);

                log.debug("ddmTemplates: " + ddmTemplates.size());

                for (DDMTemplate ddmTemplate : ddmTemplates) {

                    if (ddmTemplate.getClassNameId() != ddmStructureClassNameId) {

                        log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
                        try {

                            String oldTemplate = ddmTemplate.getScript();
                            // Same exact-or-substring rule as pass one, applied to the ADT
                            // templates.
                            if (exact)  {
                                if (Objects.equals(oldTemplate, searchText)) {
                                    templates.add(ddmTemplate);
                                }
                            }
                            else {
                                if (StringUtils.contains(oldTemplate, searchText)) {
                                    templates.add(ddmTemplate);
                                }
                            }

                        } catch (SystemException e) {
                            log.error(e);
                        }

                    }
                }
            }

        } catch (SystemException e) {
            log.error(e);
        }

        // After an outer SystemException this still returns whatever pass one had collected before
        // the failure.
        return templates;

    }

    /*
     * 
     * This procedure is used to update structures texts into Templates
     * 
     */
    public static void updateTemplates(ActionRequest actionRequest, ActionResponse actionResponse) {

        // Replaces every occurrence of "currentText" with "newText" in template scripts. When
        // "update" is false it only logs which templates would change, which serves as a dry run.
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();

        long structureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        // Filled by step 1.1 below. It stays empty when templateId is 0.
        List<DDMTemplate> groupTemplates = new ArrayList<DDMTemplate>();

        // Get the params
        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        String currentText = ParamUtil.getString(actionRequest, "currentText");
        String newText = ParamUtil.getString(actionRequest, "newText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        boolean update = ParamUtil.getBoolean(actionRequest, "update");

        if (log.isDebugEnabled()) {
            log.debug("templateId: " + templateId);
            log.debug("currentText: " + currentText);
            log.debug("newText: " + newText);
            log.debug("adt: " + adt);
            log.debug("update: " + update);
        }

        try {

            long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

            log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

            // A templateId of 0, which is what a missing parameter becomes, skips the
            // group-template step entirely, but the ADT step below still runs when adt is true.
            if (Validator.isNotNull(templateId)) {

                // 1. Group Templates

                // 1.1. Pick the Templates

                if (templateId == -1) {
                    // The sentinel -1 selects every structure-linked template in the scope group.
                    groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, structureClassNameId);
                } else {
                    // Any other id loads that single template. If it does not exist,
                    // getDDMTemplate throws PortalException, the outer catch handles it, and the
                    // ADT step is skipped as well.
                    DDMTemplate configTemplate = DDMTemplateLocalServiceUtil.getDDMTemplate(templateId);
                    groupTemplates.add(configTemplate);
                }

                // 1.2. Update the Group Templates

                for (DDMTemplate ddmTemplate : groupTemplates) {

                    try {

                        String oldTemplate = ddmTemplate.getScript();
                        if (StringUtils.contains(oldTemplate, currentText)) {

                            // Replace currentText by newText, when contains it

                            String newTemplate = StringUtils.replace(oldTemplate, currentText, newText);
                            // StringUtils.replace substitutes all occurrences. Example: script
                            // "a.b.a" with currentText "a" and newText "x" becomes "x.b.x". The
                            // model is changed in memory even in dry-run mode.
                            ddmTemplate.setScript(newTemplate);

                            log.trace("oldTemplate: " + oldTemplate);
                            log.trace("newTemplate: " + newTemplate);

                            // Only this branch persists the change. Otherwise the edited script is
                            // never saved through the service.
                            if (update) {
                                log.info("ddmTemplate [UPDATE]: {name: " + ddmTemplate.getName(locale) + "}");

                                DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
                            } else {
                                log.info("ddmTemplate [-]: {name: " + ddmTemplate.getName(locale) + "}");
                            }

                        }

                    } catch (SystemException e) {
                        log.error(e);
                    }
                }

            }

            // 2. ADT Templates

            if (adt) {

                // The ADT pass depends only on adt and runs whatever templateId is, with the same
                // replace-then-optionally-save steps.
                long classPK = 0;

                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, classPK);

                log.debug("ddmTemplates: " + ddmTemplates.size());

                for (DDMTemplate ddmTemplate : ddmTemplates) {

                    if (ddmTemplate.getClassNameId() != ddmStructureClassNameId) {

                        try {

                            String oldTemplate = ddmTemplate.getScript();
                            // An empty currentText passes this check, but StringUtils.replace
                            // returns the text unchanged for an empty search string, so the script
                            // keeps its content.
                            if (StringUtils.contains(oldTemplate, currentText)) {

                                // Replace currentText by newText, when contains it

                                String newTemplate = StringUtils.replace(oldTemplate, currentText, newText);
                                ddmTemplate.setScript(newTemplate);

                                log.trace("oldTemplate: " + oldTemplate);
                                log.trace("newTemplate: " + newTemplate);

                                if (update) {
                                    log.info("ddmTemplate [UPDATE]: {name: " + ddmTemplate.getName(locale) + "}");
                                    DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
                                } else {
                                    log.info("ddmTemplate [-]: {name: " + ddmTemplate.getName(locale) + "}");
                                }

                            }

                        } catch (SystemException e) {
                            log.error(e);
                        }

                    }
                }
            }

        } catch (SystemException e) {
            log.error(e);
        } catch (PortalException e) {
            log.error(e);
        }

    }

    /**
     * Resource handler that writes the templates of the structure given by "structureId" as JSON
     * text.
     */
    @SuppressWarnings("unused")
    public static void getTemplates(ResourceRequest request, ResourceResponse response) {

        ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
        Locale locale = themeDisplay.getLocale();

        try {

            // The writer is obtained first, and every write below goes through it. If structureId
            // is 0 or the structure lookup fails, nothing is written and the body stays empty.
            PrintWriter writer = response.getWriter();
            response.setContentType("text/html");
            long structureId = ParamUtil.getLong(request, "structureId");

            log.debug("structureId: " + structureId);

            if (Validator.isNotNull(structureId)) {

                DDMStructure ddmStructure = null;
                try {
                    // Any lookup failure is printed and leaves ddmStructure null, which the check
                    // below turns into no output.
                    ddmStructure = DDMStructureLocalServiceUtil.getStructure(structureId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (Validator.isNotNull(ddmStructure)) {

                    try {

                        // Templates are fetched by the structure's id, and each is then mapped to
                        // its id, its name in the request locale and its uuid.
                        List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplates(ddmStructure.getStructureId());

                        JSONObject jsonTemplates = JSONFactoryUtil.createJSONObject();
                        JSONArray jsonTemplateEntries = JSONFactoryUtil.createJSONArray();

                        for (DDMTemplate template : ddmTemplates) {

                            long idEntry = template.getTemplateId();
                            String nameEntry = template.getName(locale);
                            String uuidEntry = template.getUuid();

                            JSONObject jsonTemplate = JSONFactoryUtil.createJSONObject();
                            jsonTemplate.put("id", idEntry);
                            jsonTemplate.put("name", nameEntry);
                            jsonTemplate.put("uuid", uuidEntry);

                            jsonTemplateEntries.put(jsonTemplate);

                        }

                        // Output shape: {"templates":[{"id":…,"name":…,"uuid":…}, …]}. A structure
                        // with no templates yields an empty array.
                        jsonTemplates.put("templates", jsonTemplateEntries);

                        writer.print(jsonTemplates.toString());

                    } catch (Exception e) {
                        log.error(e);
                    }

                }

            }

        } catch (IOException e1) {
            log.error(e1);
        }

    }

}
