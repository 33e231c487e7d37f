/*
 * Resends the email address verification message to a user found by email address in the current
 * company, but only when the update parameter is true. The user is first marked unverified and
 * saved. Existing email-address tickets are then optionally deleted. The message goes to the
 * user's current address when no ticket remains, or otherwise to the address held in the first
 * ticket's extra info. A redirect follows only when a redirect parameter survives escaping.
 */
package as.asac.asacutils.web.portlet.users;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Ticket;
import com.liferay.portal.kernel.model.TicketConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.TicketLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true, property = { "javax.portlet.name=as_asac_asacutils_web_AsacUtilsWebPortlet",
		"mvc.command.name=/users/senduserverificationcode" }, service = MVCActionCommand.class)
public class SendUserVerificationCodeMVCActionCommand extends BaseMVCActionCommand {
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		_log.info("SendUserVerificationCodeMVCActionCommand");
		String userEmail = ParamUtil.getString(actionRequest, "userEmail");
		boolean deleteTickets = ParamUtil.getBoolean(actionRequest, "deleteTickets");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		// escapeRedirect can return null for a redirect it does not allow, and the isNotNull check
		// before sendRedirect then skips it.
		String redirect = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirect"));
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		_log.info("userEmail: " + userEmail);
		_log.info("deleteTickets: " + deleteTickets);
		_log.info("update: " + update);
		if (update) {
			User user = UserLocalServiceUtil.fetchUserByEmailAddress(themeDisplay.getCompanyId(), userEmail);
			// A missing user ends the action with only a log entry, so no redirect happens and
			// nothing is shown to the user.
			if (Validator.isNull(user)) {
				_log.error("No user with email address " + userEmail);
				return;
			}
			// The user is saved as unverified before anything is sent, so this change stays even
			// if a later step throws.
			user.setEmailAddressVerified(false);
			UserLocalServiceUtil.updateUser(user);
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

			List<Ticket> tickets = TicketLocalServiceUtil.getTickets(themeDisplay.getCompanyId(), User.class.getName(),
					user.getUserId(), TicketConstants.TYPE_EMAIL_ADDRESS);
			if (deleteTickets) {
				for (Ticket ticket : tickets) {
					TicketLocalServiceUtil.deleteTicket(ticket);
				}
				// The list is re-read after deletion so that the empty check below sees the
				// current state; once every listed ticket is deleted, the first branch is
				// expected.
				tickets = TicketLocalServiceUtil.getTickets(themeDisplay.getCompanyId(), User.class.getName(),
						user.getUserId(), TicketConstants.TYPE_EMAIL_ADDRESS);
			}
			if (ListUtil.isEmpty(tickets)) {
				_log.info("isEmpty tickets");
				UserLocalServiceUtil.sendEmailAddressVerification(user, user.getEmailAddress(), serviceContext);
			} else {
				// With several tickets only the first is used, and whatever address its extra info
				// holds becomes the target address instead of the stored email.
				Ticket ticket = tickets.get(0);
				_log.info("tickets: " + tickets.size() + "  ticket.getExtraInfo:" + ticket.getExtraInfo());
				UserLocalServiceUtil.sendEmailAddressVerification(user, ticket.getExtraInfo(), serviceContext);
			}
			// The redirect is reached only on the update path, so without update the action
			// returns without touching the response.
			if (Validator.isNotNull(redirect)) {
				actionResponse.sendRedirect(redirect);
			}
		}
	}

	private static final Log _log = LogFactoryUtil.getLog(SendUserVerificationCodeMVCActionCommand.class);

}
