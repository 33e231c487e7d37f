/*
 * Stand-in for the Liferay portal host: one portlet request and its response, as the portal's
 * portlet container hands them to an action or resource command (the user's parameters, the
 * request attributes, the render parameters, the redirect and the resource output), with the
 * servlet request, response and session underneath, and the Portal utility that reaches them.
 */
package portal.standin;

import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Builds one action request and one resource request over shared attribute and parameter maps,
 * plus their responses and matching servlet objects, and installs a fake Portal into PortalUtil,
 * so a Web must be built before code that calls PortalUtil, and each new one replaces the Portal
 * the last one set.
 */
public class Web {

	public Web(
			Services services, String portletId,
			Map<String, String[]> parameters, PortletPreferences preferences)
		throws Exception {

		this.parameters = parameters;

		State.Fn getAttribute = args -> attributes.get(args[0]);
		State.Fn setAttribute = args -> attributes.put(
			(String)args[0], args[1]);
		State.Fn getParameter = args -> {
			String[] values = parameters.get(args[0]);

			return ((values == null) || (values.length == 0)) ? null :
				values[0];
		};
		State.Fn getWriter = args -> _writer;
		State.Fn setContentType = args -> contentType = (String)args[0];
		HttpSession session = Services.fake(
			HttpSession.class, "getAttribute/1",
			(State.Fn)args -> _session.get(args[0]), "setAttribute/2",
			(State.Fn)args -> _session.put((String)args[0], args[1]),
			"removeAttribute/1", (State.Fn)args -> _session.remove(args[0]));

		attributes.put(
			"javax.portlet.config",
			Services.fake(
				PortletConfig.class, "getInitParameter/1",
				(State.Fn)args -> null, "getPortletName/0",
				(State.Fn)args -> portletId));
		attributes.put(WebKeys.PORTLET_ID, portletId);

		Object[] request = {
			"getAttribute/1", getAttribute, "setAttribute/2", setAttribute,
			"getParameter/1", getParameter, "getParameterValues/1",
			(State.Fn)args -> parameters.get(args[0]), "getParameterMap/0",
			(State.Fn)args -> parameters, "getPreferences/0",
			(State.Fn)args -> preferences, "getLocale/0",
			(State.Fn)args -> Locale.getDefault(), "getPortletName/0",
			(State.Fn)args -> portletId, "getPlid/0", (State.Fn)args -> 0L
		};
		Class<?>[] liferay = {LiferayPortletRequest.class};

		actionRequest = Services.fake(ActionRequest.class, liferay, request);
		resourceRequest = Services.fake(ResourceRequest.class, liferay, request);
		actionResponse = Services.fake(
			ActionResponse.class, "setRenderParameter/2",
			(State.Fn)args -> renderParameters.put((String)args[0], args[1]),
			"sendRedirect/1", (State.Fn)args -> redirect = (String)args[0]);
		resourceResponse = Services.fake(
			ResourceResponse.class, "getWriter/0", getWriter,
			"setContentType/1", setContentType);

		// getSession(false) still returns the session here, where the servlet API gives null if
		// none exists; getHeader always gives null and the remote address is fixed.
		HttpServletRequest httpServletRequest = Services.fake(
			HttpServletRequest.class, "getAttribute/1", getAttribute,
			"setAttribute/2", setAttribute, "getParameter/1", getParameter,
			"getParameterValues/1", (State.Fn)args -> parameters.get(args[0]),
			"getParameterNames/0",
			(State.Fn)args -> Collections.enumeration(parameters.keySet()),
			"getParameterMap/0", (State.Fn)args -> parameters, "getSession/0", (State.Fn)args -> session, "getSession/1",
			(State.Fn)args -> session, "getHeader/1", (State.Fn)args -> null,
			"getRemoteAddr/0", (State.Fn)args -> "127.0.0.1",
			"getRemoteHost/0", (State.Fn)args -> "localhost");
		ServletOutputStream servletOutputStream = new ServletOutputStream() {

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
			}

			@Override
			public void write(int b) {
				out.write(b);
			}

		};
		// setStatus and flushBuffer do nothing and isCommitted stays false after writes, unlike a
		// servlet container, which commits the response once its buffer is flushed.
		HttpServletResponse httpServletResponse = Services.fake(
			HttpServletResponse.class, "setContentType/1", setContentType,
			"setHeader/2",
			(State.Fn)args -> headers.put((String)args[0], (String)args[1]),
			"containsHeader/1", (State.Fn)args -> headers.containsKey(args[0]),
			"getOutputStream/0", (State.Fn)args -> servletOutputStream,
			"isCommitted/0", (State.Fn)args -> false, "setStatus/1",
			(State.Fn)args -> null, "flushBuffer/0", (State.Fn)args -> null);

		new PortalUtil().setPortal(
			Services.fake(
				Portal.class, "getHttpServletRequest/1",
				(State.Fn)args -> httpServletRequest,
				"getOriginalServletRequest/1", (State.Fn)args -> args[0],
				"getLiferayPortletRequest/1", (State.Fn)args -> args[0],
				"getHttpServletResponse/1",
				(State.Fn)args -> httpServletResponse, "getPortletId/1",
				(State.Fn)args -> portletId, "getClassNameId/1",
				(State.Fn)args -> services.classNameId(args[0]),
				"getSiteDefaultLocale/1",
				(State.Fn)args -> services.siteDefaultLocale((long)args[0]),
				"escapeRedirect/1",
				(State.Fn)args -> _escapeRedirect((String)args[0]),
				"getUploadPortletRequest/1", (State.Fn)args -> null,
				"getPathFriendlyURLPrivateGroup/0",
				(State.Fn)args -> "/group", "getPathFriendlyURLPrivateUser/0",
				(State.Fn)args -> "/user", "getPathFriendlyURLPublic/0",
				(State.Fn)args -> "/web", "getPathMain/0",
				(State.Fn)args -> "/c", "getLayoutFullURL/1",
				(State.Fn)args -> "", "getLayoutURL/1", (State.Fn)args -> "",
				"getPortalURL/1", (State.Fn)args -> "", "getCurrentURL/1",
				(State.Fn)args -> ""));
	}

	public final ActionRequest actionRequest;
	public final ActionResponse actionResponse;
	public final Map<String, Object> attributes = new LinkedHashMap<>();
	public String contentType;
	public final Map<String, String> headers = new LinkedHashMap<>();
	public final ByteArrayOutputStream out = new ByteArrayOutputStream();
	public final Map<String, String[]> parameters;
	public String redirect;
	public final Map<String, Object> renderParameters = new LinkedHashMap<>();
	public final ResourceRequest resourceRequest;
	public final ResourceResponse resourceResponse;

	/**
	 * Only a path on this portal is a redirect target; any other URL gives none.
	 */
	private static String _escapeRedirect(String url) {
		if ((url != null) && url.startsWith("/") && !url.startsWith("//")) {
			return url;
		}

		return null;
	}

	private final Map<String, Object> _session = Collections.synchronizedMap(
		new LinkedHashMap<>());
	/**
	 * Without autoflush, text written through getWriter reaches out only after this writer is
	 * flushed.
	 */
	private final PrintWriter _writer = new PrintWriter(
		new OutputStreamWriter(out, StandardCharsets.UTF_8));

}
