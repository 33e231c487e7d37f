/*
 * Changes a logger's level at runtime and records it in company-wide preferences of the current
 * portlet. addLogLevel first applies the requested priority to the named logger through Log4JUtil.
 * It then stores name and priority in a JSON object kept in the logs preference, updating the
 * preferences record if one exists or creating it if not. The stored object holds one priority per
 * logger name.
 */
package as.asac.asacutils.web.utils;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.log4j.Log4JUtil;

import java.util.Locale;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * The Class LogUtils.
 */
public class LogUtils {

	/**
	 * Insert log level to portlet preferences.
	 *
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 */
	public static void addLogLevel(ActionRequest actionRequest, ActionResponse actionResponse) {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();

		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();

		String name = ParamUtil.getString(actionRequest, "name");
		String priority = ParamUtil.getString(actionRequest, "priority");

		// The level takes effect before anything is stored, so it stays applied even if saving the
		// preferences below fails.
		Log4JUtil.setLevel(name, priority, true);
		
		try {
            // Preferences are looked up at company owner type with the shared plid, so there is
            // one record per portlet for the whole company, not per page or user.
            PortletPreferences existingPortletPreferences = PortletPreferencesLocalServiceUtil.fetchPreferences(
                themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_ID_DEFAULT, PortletKeys.PREFS_OWNER_TYPE_COMPANY, PortletKeys.PREFS_PLID_SHARED, themeDisplay.getPortletDisplay().getId());
            
            if(Validator.isNotNull(existingPortletPreferences)){
                String logs = existingPortletPreferences.getValue("logs", "");
                // New entries are merged into the existing JSON, or start one when "logs" is empty;
                // a logger name already present gets the new priority.
                JSONObject json = Validator.isNotNull(logs) ? JSONFactoryUtil.createJSONObject(logs) : JSONFactoryUtil.createJSONObject();
                // Example: logs {"a":"DEBUG"} plus name b with priority INFO becomes
                // {"a":"DEBUG","b":"INFO"}, and sending a again with ERROR replaces its DEBUG.
                json.put(name, priority);
                existingPortletPreferences.setValue("logs", json.toJSONString());
                PortletPreferencesLocalServiceUtil.updatePreferences(
                    PortletKeys.PREFS_OWNER_ID_DEFAULT,
                    PortletKeys.PREFS_OWNER_TYPE_COMPANY,
                    PortletKeys.PREFS_PLID_SHARED, 
                    themeDisplay.getPortletDisplay().getId(), 
                    existingPortletPreferences);
            }else{
                JSONObject json = JSONFactoryUtil.createJSONObject();
                json.put(name, priority);
                // With no record yet, an empty preferences document is built and given only the
                // logs value, then turned to XML for addPortletPreferences.
                PortletPreferences portletPreferences = PortletPreferencesFactoryUtil.fromDefaultXML("<portlet-preferences />");
                portletPreferences.setValue("logs", json.toJSONString());
                
                String defaultPreferences = PortletPreferencesFactoryUtil.toXML(portletPreferences);
                
                PortletPreferencesLocalServiceUtil.addPortletPreferences(themeDisplay.getCompanyId(), 
                    PortletKeys.PREFS_OWNER_ID_DEFAULT, 
                    PortletKeys.PREFS_OWNER_TYPE_COMPANY, 
                    PortletKeys.PREFS_PLID_SHARED, 
                    themeDisplay.getPortletDisplay().getId(), 
                    null, 
                    defaultPreferences
                );
            }
        } catch (Exception e) {
            // Failures are only logged; the action still completes and the level set above is
            // kept.
            _log.error(e);
        }

		
	}

	/** The _log. */
	private static Log _log = LogFactoryUtil.getLog(LogUtils.class);

}
