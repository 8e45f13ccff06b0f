/*
 * Guards "*.do" requests with the login cookie and a remote permission lookup. A config flag can
 * pass everything straight through. Otherwise the filter normalizes the path and forces a logout
 * when the cookie user belongs to another console root. It then publishes the user as a request
 * attribute and lets exempt paths through. Anonymous users are redirected to the console root, and
 * every other request is checked against the console's permission API. The static `canVisit` and
 * `hasRole` helpers store their boolean answers as request attributes, so a repeat check within
 * the same request returns the stored answer.
 */
package cn.js.icode.common.filter;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 权限拦截
 */
@WebFilter(filterName = "PermissionFilter", urlPatterns = "*.do")
public class PermissionFilter implements Filter {
    private static Logger log = Logger.getInstance(PermissionFilter.class);
    /**
     * One client shared by every `canVisit` call.
     */
    private static HttpClient hc = new HttpClient();

    /**
     * True only when the property reads "true", ignoring case and surrounding spaces.
     */
    private static boolean ignore = Config.getProperty("filter.PermissionFilter.ignore") != null
            && Config.getProperty("filter.PermissionFilter.ignore").trim().toLowerCase().equals("true");
    private static String modules = Config.getProperty("filter.PermissionFilter.parameter.no_validation_modules");
    private static String urls    = Config.getProperty("filter.PermissionFilter.parameter.no_validation_urls");

    /**
     * Module entries are path prefixes and URL entries are exact paths; either kind may contain
     * "*". `init` leaves empty arrays when nothing is configured, so `ignoreValidation` needs no
     * null checks.
     */
    private String[] no_validation_modules = null;
    private String[] no_validation_urls = null;

    public static final String KEY_CONSOLE_ROOT = "consoleRoot";
    public static final String KEY_LOGON_TIME = "logonTime";

    /**
     * 解析免校验的模块和地址
     */
    @Override
    public void init(FilterConfig argFilterConfig) throws ServletException {
        if (modules != null && modules.trim().length() > 0) {
            modules = modules.replace(',', ' ');
            no_validation_modules = modules.split("\\s+");
        }
        if (no_validation_modules == null) {
            no_validation_modules = new String[0];
        }

        if (urls != null && urls.trim().length() > 0) {
            urls = urls.replace(',', ' ');
            no_validation_urls = urls.split("\\s+");
        }
        if (no_validation_urls == null) {
            no_validation_urls = new String[0];
        }
    }

    /**
     * 判断用户是否登录，是否有权限访问
     */
    @Override
    public void doFilter(ServletRequest argRequest, ServletResponse argResponse, FilterChain argChain)
        throws IOException, ServletException {
        if (ignore) {
            argChain.doFilter(argRequest, argResponse);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) argRequest;
        HttpServletResponse response = (HttpServletResponse) argResponse;
        // 按容器解码、去掉路径参数后的路径判断，与容器实际提供的页面一致
        String strURI = (request.getContextPath() + request.getServletPath()
                + (request.getPathInfo() == null ? "" : request.getPathInfo())).trim();
        // Repeated slashes collapse, so "/app//system///logout.do" becomes "/app/system/logout.do"
        // before the context path is cut off.
        strURI = strURI.replaceAll("/+", "/");
        strURI = strURI.substring(request.getContextPath().length());

        JSONObject cUser = CookieUtility.getUser(request);
        String consoleRoot = CommonMPI.getConsoleRoot();

        if (cUser != null) {
            //若登录后切换项目未登出，强制登出
            if (!strURI.equals("/system/logout.do") && !cUser.containsKey(KEY_CONSOLE_ROOT)) {
                response.sendRedirect(consoleRoot + "system/logout.do");
                return;
            }
            if (!strURI.equals("/system/logout.do") && !consoleRoot.equals(cUser.getString(KEY_CONSOLE_ROOT))) {
                response.sendRedirect(consoleRoot + "system/logout.do");
                return;
            }
            // Set before the exemption check, so exempt pages still see the user, and `canVisit`
            // reads it here instead of parsing the cookie again.
            request.setAttribute(Constants.KEY_CURRENT_USER, cUser);
        }
        // Exemptions are checked before login, so exempt paths are reachable without logging in.
        if (ignoreValidation(strURI)) {
            // 忽略检查
            argChain.doFilter(argRequest, argResponse);
            return;
        }

        if (cUser == null) {
            // 未登录，跳转到登陆页面
            response.sendRedirect(consoleRoot);
            return;
        }
        boolean blCanVisit = canVisit(request, strURI);
        if (!blCanVisit) {
            // 请求访问路径无权限，跳转到 无权限拒绝提示页面
            response.sendRedirect(consoleRoot + "deniedPage.html");
            return;
        }
        argChain.doFilter(argRequest, argResponse);
    }

    private boolean ignoreValidation(String strURI) {
        // Cuts the suffix at the last dot: "/user/userSelect.do" becomes "/user/userSelect", which
        // ends with "Select" and is exempt. A dot at position 0 is not cut.
        int nIndex = strURI.lastIndexOf(".");
        String strTemp = strURI;
        if (nIndex > 0) {
            strTemp = strTemp.substring(0, nIndex);
        }
        if (strTemp.endsWith("Select") || strTemp.endsWith("Frame")) {
            // 忽略检查
            return true;
        }

        for (String m : no_validation_modules) {
            if (m.indexOf("*") < 0) {
                if (strURI.startsWith(m)) {
                    //忽略 某些模块的 访问权限
                    return true;
                }
                continue;
            }
            String regx = m.replaceAll("\\*", ".+");
            boolean bl = strURI.matches("^" + regx + "$");
            if (bl) {
                return true;
            }
        }
        for (String e : no_validation_urls) {
            // A URL entry without "*" must equal the whole path.
            if (e.indexOf("*") < 0) {
                if (strURI.equals(e)) {
                    return true;
                }
                continue;
            }
            String regx = e.replaceAll("\\*", ".+");
            boolean bl = strURI.matches("^" + regx + "$");
            if (bl) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void destroy() {
    }

    /**
     * An empty URI is false. A stored answer under "__canVisit:"+uri is returned directly.
     * Otherwise the user is taken from the request attribute, or failing that from the cookie, and
     * a user without "id" is sent as userId 0.
     */
    public static boolean canVisit(HttpServletRequest request, String uri) {
        if (uri == null || uri.trim().length() == 0) {
            return false;
        }
        String key = "__canVisit:" + uri;
        Object obj = request.getAttribute(key);
        if (obj != null && (obj instanceof Boolean)) {
            return (Boolean) obj;
        }
        obj = request.getAttribute(Constants.KEY_CURRENT_USER);
        JSONObject cUser = null;
        if (obj != null && (obj instanceof JSONObject)) {
            cUser = (JSONObject) obj;
        }
        if (cUser == null) {
            cUser = CookieUtility.getUser(request);
        }
        if (cUser == null) {
            // 未登录
            request.setAttribute(key, false);
            return false;
        }
        long userId = cUser.containsKey("id") ? cUser.getLong("id") : 0L;

        String consoleRoot = CommonMPI.getConsoleRoot();
        String service = consoleRoot + "api/permission/canVisit";
        if (consoleRoot.startsWith("/")) {
            // 控制台与本应用同在一台服务器：取本机连接的地址，不取客户端可改写的 Host 头
            String host = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort();
            service = host + service;
        }

        try {
            // The uri is form-encoded, so "/a b.do" is sent as "%2Fa+b.do".
            ResponseHandler rh = hc.post(service, "userId=" + userId + "&uri=" + URLEncoder.encode(uri, "UTF-8"), "application/x-www-form-urlencoded");
            JSONObject json = rh.toJSONObject();
            // A non-200 reply returns false without storing it, so a later call in the same
            // request asks again.
            if (rh.getHttpStatus() != 200) {
                // 请求出现错误
                log.log(9993, "调用 " + service + " 出现异常：" + json);
                return false;
            }
            ResponseBase rb = json.toJavaObject(ResponseBase.class);
            // Only status code 100 counts as allowed; every other code is stored as false.
            boolean bl = (rb.getStatusCode() == 100);
            request.setAttribute(key, bl);
            return bl;
        } catch (Exception e) {	// 含控制台答复不是 JSON 的情况
            e.printStackTrace();
            log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * Checks locally, without calling the console: the user's "roles" array is searched for an
     * entry whose "id" equals roleId, and the result is stored under "__hasRole:"+roleId. A null
     * roleId returns false without storing anything.
     */
    public static boolean hasRole(HttpServletRequest request, Long roleId) {
        if (roleId == null) {
            return false;
        }
        String key = "__hasRole:" + roleId;
        Object obj = request.getAttribute(key);
        if (obj != null && (obj instanceof Boolean)) {
            return (Boolean) obj;
        }
        obj = request.getAttribute(Constants.KEY_CURRENT_USER);
        JSONObject cUser = null;
        if (obj != null && (obj instanceof JSONObject)) {
            cUser = (JSONObject) obj;
        }
        if (cUser == null) {
            cUser = CookieUtility.getUser(request);
        }
        if (cUser == null) {
            // 未登录
            request.setAttribute(key, false);
            return false;
        }
        JSONArray roles = cUser.getJSONArray("roles");
        if (roles == null || roles.isEmpty()) {
            request.setAttribute(key, false);
            return false;
        }
        for (int i = 0; i < roles.size(); i++) {
            JSONObject role = roles.getJSONObject(i);
            if (role != null && role.containsKey("id")) {
                Long id = role.getLong("id");
                if (id != null && id.longValue() == roleId.longValue()) {
                    request.setAttribute(key, true);
                    return true;
                }
            }
        }
        request.setAttribute(key, false);
        return false;
    }
}
