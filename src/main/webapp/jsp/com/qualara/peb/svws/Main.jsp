<%@ page contentType="text/html;charset=UTF-8" import="com.qualara.peb.svws.beans.*" %><%!
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	Main main = (Main) request.getAttribute("main");
	String ctx = request.getContextPath();
	OutlineItem[] items = main.getOutlineItems();
	PartInfo[] parts = main.getPartsInfo();
%><!DOCTYPE html>
<html>
<head>
<title>Output</title>
<link rel="stylesheet" type="text/css" href="<%= ctx %>/css/svws.css">
<script type="text/javascript" src="<%= ctx %>/js/svws.js"></script>
<script type="text/javascript">
	var svwsViewUrl = "<%= main.getViewUrl() %>";
	var svwsViewMgmtUrl = "<%= main.getViewMgmtUrl() %>";
</script>
</head>
<body onload="loadParts()">
<% if (main.isShowOutline()) { %>
<div id="outline">
<% for (OutlineItem item : items) { %>
	<div class="outlineItem" style="padding-left:<%= Integer.parseInt(item.getLevel()) * 16 %>px">
		<input type="checkbox" id="<%= item.getCheckBoxId() %>" value="<%= item.getId() %>">
		<a id="<%= item.getLinkName() %>" href="#<%= item.getTargetId() %>"><%= esc(item.getLabel()) %></a>
<% if (item.getViews() != null && item.getViews().size() > 0) { %>
		<select class="views" onchange="onJumpToView('<%= item.getTargetId() %>', this.value)">
<% for (View view : item.getViews()) { %>
			<option value="<%= esc(view.getName()) %>"><%= esc(view.getName()) %></option>
<% } %>
		</select>
<% } %>
	</div>
<% } %>
<% if (main.isAllowDownload()) { %>
	<div id="downloadSelected">
		<select id="selectedFormat"><option>pdf</option><option>rtf</option><option>spw</option></select>
		<button type="button" onclick="onDownloadSelected()">Download selected</button>
	</div>
<% } %>
</div>
<% } %>
<div id="parts">
<% for (int i = 0; i < parts.length; i++) { %>
	<div class="partLabel"><%= esc(items[i].getLabel()) %></div>
	<div id="<%= parts[i].getTargetId() %>" class="part" data-part-id="<%= parts[i].getId() %>"
		data-uri="<%= esc(parts[i].getUri()) %>" data-loaded="<%= parts[i].isHasMarkup() %>"><%
	if (parts[i].isHasMarkup()) { %><%= items[i].getMarkup() %><% } %></div>
<% } %>
</div>
</body>
</html>
