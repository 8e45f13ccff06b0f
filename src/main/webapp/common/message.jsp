<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="cn.js.icode.common.config.Constants" %>
<%-- 页面提示消息：WebBean.setMessage() 之后 forward(MESSAGE_URL)；refreshOpener=true 时同时刷新打开本页的窗口 --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>提示信息</title>
</head>
<body>
<% Object message = request.getAttribute(Constants.KEY_MESSAGE); %>
<p><%= message == null ? "" : message %></p>
<% if ("true".equals(request.getParameter("refreshOpener"))) { %>
<script type="text/javascript">
if (window.opener) {
	window.opener.location.reload();
}
</script>
<% } %>
</body>
</html>
