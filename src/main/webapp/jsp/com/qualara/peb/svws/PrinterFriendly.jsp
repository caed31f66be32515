<%@ page contentType="text/html;charset=UTF-8" import="com.qualara.peb.svws.beans.PrinterFriendly" %><%
	PrinterFriendly printerFriendly = (PrinterFriendly) request.getAttribute("printerfriendly");
	String title = printerFriendly.getTitle() == null ? "" : printerFriendly.getTitle().replace("&", "&amp;").replace("<", "&lt;");
%><!DOCTYPE html>
<html>
<head>
<title><%= title %></title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/svws.css">
</head>
<body>
<%= printerFriendly.getOutput() %>
</body>
</html>
