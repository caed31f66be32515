<%@ page contentType="text/html;charset=UTF-8" import="com.qualara.peb.svws.beans.Message" %><%!
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
%><%
	Message message = (Message) request.getAttribute("message");
	if (!message.getIsFragment()) {
%><!DOCTYPE html>
<html>
<head>
<title>Message</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/svws.css">
</head>
<body>
<% } %>
<div class="message<%= message.getIsFramed() ? " framed" : "" %>" id="message_<%= esc(message.getId()) %>">
	<p class="messageText"><%= esc(message.getMessage()) %></p>
<% if (message.getDetails() != null && message.getDetails().length() > 0) { %>
	<details><summary>Details</summary><pre class="messageDetails"><%= esc(message.getDetails()) %></pre></details>
<% } %>
</div>
<% if (!message.getIsFragment()) { %>
</body>
</html>
<% } %>
