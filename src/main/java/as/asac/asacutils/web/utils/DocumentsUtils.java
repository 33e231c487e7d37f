/*
 * Applies a role's permissions in bulk to a document-library folder tree from a portlet action
 * request. documentsPermissions reads the folder, role, folder action ids, file action ids and an
 * update flag from the request, then collects the folder's subfolder ids in the scope group. It
 * visits each folder and the file entries directly inside it. With update set, each visited folder
 * and file gets the role's individual-scope permission set to the matching action ids; without it
 * the walk only logs what it would touch. Finally it points the render phase at the documents tab.
 */
package as.asac.asacutils.web.utils;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * The Class DocumentsUtils.
 */
public class DocumentsUtils {

	/**
	 * Documents permissions.
	 *
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 * @throws SystemException the system exception
	 * @throws PortalException the portal exception
	 */
	public static void documentsPermissions(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long groupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		Map<String, String> hashErrors = new HashMap<String, String>();
		PortletPreferences preferences = actionRequest.getPreferences();

		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		long roleId = ParamUtil.getLong(actionRequest, "roleId");
		// Each array holds the action keys chosen for one resource type; folders get the first and
		// files the second, so the two sets can differ.
		String[] dlFolderActionIds = ParamUtil.getStringValues(actionRequest, "dlFolderActionIds");
		String[] dlFileEntryActionIds= ParamUtil.getStringValues(actionRequest, "dlFileEntryActionIds");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("folderId: " + folderId);
        _log.info("roleId: " + roleId);
        _log.info("dlFolderActionIds: " + StringUtil.merge(dlFolderActionIds));
        _log.info("dlFileEntryActionIds: " + StringUtil.merge(dlFileEntryActionIds));
        _log.info("update: " + update);

        // An unknown role id leaves role null and skips the whole walk, though the tab render
        // parameter below is still set.
        Role role = RoleLocalServiceUtil.fetchRole(roleId);

		if (Validator.isNotNull(role)) {

			// getGroupSubfolderIds fills this list with the ids of folders below folderId in the
			// scope group; the start folder itself is not among them.
			List<Long> subFolders = new ArrayList<Long>();
			DLFolderLocalServiceUtil.getGroupSubfolderIds(subFolders, groupId, folderId);

		    try {
		    	// Appending folderId puts the chosen folder itself into the walk, after its
		    	// descendants.
		    	if (subFolders.add(folderId)){
		    		for (Long dlFolderId : subFolders) {
		    			if (Validator.isNotNull(dlFolderId)) {
		    				DLFolder folder = DLFolderLocalServiceUtil.getFolder(dlFolderId);
		    				String className = DLFolder.class.getName();
	
		    				String primKey = String.valueOf(folder.getPrimaryKey());

		    				if (update) {
		    					_log.info("dlFolder [UPDATE]: " + folder.getName() + ", folderId: " + dlFolderId);
		    					// Individual scope with the folder's primary key targets this one
		    					// folder, not every folder of the company; the folder action ids
		    					// are what the role gets on it.
		    					ResourcePermissionLocalServiceUtil.setResourcePermissions(
			    						companyId,
			    						className,
			    						ResourceConstants.SCOPE_INDIVIDUAL,
			    						primKey,
			    						roleId,
			    						dlFolderActionIds
			    						);
		    				} else {
                                _log.info("dlFolder [-]: " + folder.getName() + ", folderId: " + dlFolderId);
                            }

		    			}

	    				// ALL_POS, ALL_POS requests all entries with no paging, and the null comparator
	    				// keeps the default order.
	    				List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(groupId, dlFolderId, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);

	    				// Only file entries directly in the current folder are fetched here; files
	    				// in deeper folders are reached when the loop visits those folders, since
	    				// the subfolder ids are in the list.
	    				for (DLFileEntry dlFileEntry : dlFileEntries) {

	    					_log.debug("Fichero: " + dlFileEntry.getTitle() + " fileEntryId: " + dlFileEntry.getFileEntryId());

	    					String className = DLFileEntry.class.getName();
		    				String primKey = String.valueOf(dlFileEntry.getPrimaryKey());

	    					if (update) {
    	    					_log.info("dlFileEntry [UPDATE]: " + dlFileEntry.getName() + ", folderId: " + dlFolderId);
			    				// Same individual-scope call as for folders, but keyed by the file
			    				// entry's primary key and given the file action ids.
			    				ResourcePermissionLocalServiceUtil.setResourcePermissions(
			    						companyId,
			    						className,
			    						ResourceConstants.SCOPE_INDIVIDUAL,
			    						primKey,
			    						roleId,
			    						dlFileEntryActionIds
			    						);
	    					} else {
                                _log.info("dlFileEntry [-]: " + dlFileEntry.getName() + ", folderId: " + dlFolderId);
                            }
	    				}
		    		}
		    	}
			} catch (Exception e) {
				// The first failure ends the whole walk and is passed on to the caller; folders and
				// files already set before it are not reverted here.
				_log.error(e);
				throw e;
			}
		}
		// Reached whether or not the role existed; the tabs render parameter selects the documents
		// tab when the page is drawn again.
		_log.info("Permisos refrescados");
		actionResponse.setRenderParameter("tabs", "tabs-documents");
	}

	/** The Constant _log. */
	private static final Log _log = LogFactoryUtil.getLog(DocumentsUtils.class);

}
