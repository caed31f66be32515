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
	<div class="tableOutput"><%= table.getOutput() %></div>
</div>
<% if (!table.getIsFragment()) { %>
</div>
</body>
</html>
<% } %>
