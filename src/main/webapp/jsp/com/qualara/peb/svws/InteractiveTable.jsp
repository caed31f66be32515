<%@ page contentType="text/html;charset=UTF-8" import="com.qualara.peb.svws.beans.*" %><%
	InteractiveTable table = (InteractiveTable) request.getAttribute("tableviewer");
	PartInfo part = table.getPartInfo();
	if (!table.getIsFragment()) {
%><!DOCTYPE html>
<html>
<head>
<title>Table</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/svws.css">
<script type="text/javascript" src="<%= request.getContextPath() %>/js/svws.js"></script>
<script type="text/javascript">
	var svwsViewUrl = "<%= table.getViewUrl() %>";
	var svwsViewMgmtUrl = "<%= table.getViewMgmtUrl() %>";
</script>
</head>
<body>
<div id="<%= part.getTargetId() == null ? "DIV_" + part.getId() : part.getTargetId() %>" class="part"
	data-part-id="<%= part.getId() %>" data-uri="<%= part.getUri() %>" data-loaded="true">
<% } %>
<div class="interactiveTable" id="table_<%= part.getId() %>">
<% if (table.isAllowPivoting()) {
	String js = "i_tables[" + part.getId() + "].";
	String chosen = table.getViewName() == null ? "-new view-" : table.getViewName(); %>
	<div class="tableControls">
		<button type="button" onclick="<%= js %>undoRedo('undo')">Undo</button>
		<button type="button" onclick="<%= js %>undoRedo('redo')">Redo</button>
		<button type="button" onclick="<%= js %>flip()">Swap rows and columns</button>
		<select class="views" onchange="<%= js %>jump(this.value)">
			<option value="-new view-">(current layout)</option>
<%	java.util.List<String> names = new java.util.ArrayList<String>();
	names.add("-default view-");
	if (table.getViews() != null) for (View view : table.getViews()) names.add(view.getName());
	for (String name : names) {
		String value = name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); %>
			<option value="<%= value %>"<%= name.equals(chosen) ? " selected" : "" %>><%= value %></option>
<%	} %>
		</select>
		<button type="button" onclick="<%= js %>saveView()">Save view</button>
		<button type="button" onclick="<%= js %>renameView()">Rename view</button>
		<button type="button" onclick="<%= js %>deleteView()">Delete view</button>
	</div>
<% } %>
<% if (table.isAllowDownload() || table.isAllowPrinterFriendly()) { %>
	<div class="tableControls">
<%	if (table.isAllowDownload()) { %>
		<button type="button" onclick="onTableExport(event, '<%= part.getId() %>', '<%= part.getRenderType() %>')">Download</button>
<%	}
	if (table.isAllowPrinterFriendly()) { %>
		<button type="button" onclick="onDownloadPart('<%= part.getId() %>', 'printerfriendly')">Printer friendly</button>
<%	} %>
	</div>
<% } %>
	<div class="tableOutput"><%= table.getOutput() %></div>
</div>
<% if (!table.getIsFragment()) { %>
</div>
</body>
</html>
<% } %>
