<%@ page contentType="text/xml;charset=UTF-8" import="com.qualara.peb.svws.beans.*" %><%!
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	static String view(View v) {
		return "<view name=\"" + esc(v.getName()) + "\" partId=\"" + esc(v.getPartID()) + "\" description=\""
				+ esc(v.getDescription()) + "\"/>";
	}
%><%
	// The answer to a view management request: its type and result, and the views or the view it asked for.
	ViewManagement vm = (ViewManagement) request.getAttribute("viewmgmt");
	if (vm == null) vm = new ViewManagement();
%><?xml version="1.0" encoding="UTF-8"?>
<viewmgmt type="<%= esc(vm.getResultType()) %>" result="<%= esc(vm.getResult()) %>"><%
	if (vm.getViews() != null) for (View v : vm.getViews()) { %>
<%= view(v) %><% }
	if (vm.getView() != null) { %>
<%= view(vm.getView()) %><% } %>
</viewmgmt>
