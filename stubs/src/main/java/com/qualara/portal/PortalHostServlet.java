/*
 * Stand-in (plain) for the pages of the containing portal that this application calls (context /peb,
 * from stubs/portal): /image2?file=<name> answers a blank placeholder image (a transparent 1x1 GIF)
 * for any name; /css2?file=<name>.css the style sheet of that name in the context's folder css;
 * /view?id=<id>&version=<fragment>&... redirects to the viewer (setting portal.viewerURL) for the
 * output document of that repository id and version, passing the other parameters on.
 */
package com.qualara.portal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.qualara.configsys.Configuration;

public class PortalHostServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final byte[] c_blankImage = Base64.getDecoder()
			.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String file = req.getParameter("file");
		if (req.getServletPath().equals("/image2")) {
			resp.setContentType("image/gif");
			resp.getOutputStream().write(c_blankImage);
		} else if (req.getServletPath().equals("/css2")) {
			InputStream in = file != null && file.matches("[\\w-]+\\.css")
					? getServletContext().getResourceAsStream("/css/" + file) : null;
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType("text/css");
			in.transferTo(resp.getOutputStream());
			in.close();
		} else {
			StringBuilder url = new StringBuilder(Configuration.getPropertyValue("portal.viewerURL")).append('?');
			for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
				String name = parameter.getKey().equals("id") ? "selectedResourceId"
						: parameter.getKey().equals("version") ? "selectedVersionId" : parameter.getKey();
				for (String value : parameter.getValue()) {
					url.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
							.append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
				}
			}
			resp.sendRedirect(url.toString());
		}
	}
}
