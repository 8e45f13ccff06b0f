/*
 * Throttles requests per client address and ties each non-entry request to a session that was
 * stamped on an entry page. `init` reads comma- or space-separated lists and the numeric limits
 * once. `doFilter` fetches or creates the client's visit list in the shared `visits` cache, then
 * takes one of two branches. An entry URI only has to pass the rate check, and it receives a
 * session identity stamp. Any other URI must carry an allowed referer and a matching stamp, and
 * must also pass the rate check. Every rejection writes `deny_message` to the response body and
 * does not call the chain.
 */
package cn.js.icode.common.filter;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.common.data.KeyValue;
import cn.js.icode.common.utility.LogicUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.ehcache.Cache;

/**
 * Description:登陆前访问、或者 访问前登陆 限流
 */
@WebFilter(filterName = "DDosFilter", urlPatterns = "/ddos/*")
public class DDosFilter implements Filter {
    private static final String KEY_DDOS_IDENTITY = "KEY_DDOS_IDENTITY";
    private static final String KEY_DDOS_VISIT = "KEY_DDOS_VISIT";

    /**
     * Compared exactly against the request path with the context path removed; null means no page
     * counts as an entry page.
     */
    private String[] enter_uris = null;
    /**
     * Null turns the referer check off.
     */
    private String[] referer_prefixs = null;
    /**
     * Length of the counting window in seconds; if this or `visit_limit` is zero or below, rate
     * limiting is off.
     */
    private int second_limit = 0;
    private int visit_limit = 0;
    /** 按客户端地址记录的访问，不依赖客户端是否带回会话 */
    private Cache<String, Object> visits = null;

    /**
     * Read when the instance is built; `init` replaces a blank value with the built-in default.
     */
    private String deny_message = Config.getProperty("filter.DDosFilter.parameter.deny_message");
    private String enter_uri_config = Config.getProperty("filter.DDosFilter.parameter.enter_uri");
    private String second_limit_config = Config.getProperty("filter.DDosFilter.parameter.second_limit");
    private String visit_limit_config = Config.getProperty("filter.DDosFilter.parameter.visit_limit");
    private String referer_prefix_config = Config.getProperty("filter.DDosFilter.parameter.referer_prefix");

    @Override
    public void init(FilterConfig argFilterConfig) throws ServletException {
        if (enter_uri_config != null && enter_uri_config.trim().length() > 0) {
            // Commas become spaces, so "a,b c" splits into three entries; trimming first keeps the
            // split from producing an empty leading entry.
            enter_uri_config = enter_uri_config.replace(',', ' ');
            enter_uris = enter_uri_config.trim().split("\\s+");
        }
        if (referer_prefix_config != null && referer_prefix_config.trim().length() > 0) {
            referer_prefix_config = referer_prefix_config.replace(',', ' ');
            referer_prefixs = referer_prefix_config.trim().split("\\s+");
        }
        second_limit = LogicUtility.parseInt(second_limit_config, 0);
        visit_limit = LogicUtility.parseInt(visit_limit_config, 0);
        // Passes `second_limit` but never less than 1, so an unset or zero limit still gives a
        // positive argument.
        visits = ICodeCache.createCache(KEY_DDOS_VISIT, Math.max(second_limit, 1));

        if (deny_message == null || deny_message.trim().length() == 0) {
            deny_message = "{errcode:174000, errcode:'Your are not welcome!'}";
        } else {
            deny_message = deny_message.trim();
        }
    }

    @Override
    public void doFilter(ServletRequest argRequest, ServletResponse argResponse, FilterChain argChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) argRequest;
        HttpSession        session = request.getSession(false);

        String ip = request.getRemoteHost();
        List<KeyValue> vRecords = null;
        // Locking the filter keeps two first requests from one address from each creating a list,
        // where the second `put` would discard the first list's records.
        synchronized (this) {
            vRecords = (List<KeyValue>) visits.get(ip);
            if (vRecords == null) {
                vRecords = new ArrayList<KeyValue>();
            }
            // 每次访问都放回，缓存的存活时间从最后一次访问算起
            visits.put(ip, vRecords);
        }

        String strURI = request.getRequestURI().trim();
        // With context "/app", "/app/ddos/login" becomes "/ddos/login", the form the `enter_uris`
        // entries are compared against.
        strURI = strURI.substring(request.getContextPath().length());
        if (isEnterUri(strURI)) {
            //是准入页
            boolean can_visit = canVisit(vRecords, ip);
            if (!can_visit) {
                argResponse.getWriter().println(deny_message);
                return;
            }
            // The stamp "sessionId:user-agent" must be reproduced exactly by later non-entry
            // requests.
            session = request.getSession(true);
            String v = session.getId() + ":" + request.getHeader("user-agent");
            session.setAttribute(KEY_DDOS_IDENTITY, v);
            argChain.doFilter(argRequest, argResponse);
            return;
        }
        String referer = request.getHeader("referer");
        if (!isValidReferer(referer)) {
            argResponse.getWriter().println(deny_message);
            return;
        }
        // Without a session, v1 is ":"+agent and v2 is null, so the request is denied; a changed
        // user-agent header also fails the match.
        String v1 = (session == null ? "" : session.getId()) + ":" + request.getHeader("user-agent");
        String v2 = session == null ? null : (String) session.getAttribute(KEY_DDOS_IDENTITY);
        if (!v1.equals(v2)) {
            argResponse.getWriter().println(deny_message);
            return;
        }

        // The rate check runs only after the referer and identity checks pass, so a request
        // rejected by those adds no record.
        boolean can_visit = canVisit(vRecords, ip);
        if (!can_visit) {
            argResponse.getWriter().println(deny_message);
            return;
        }

        argChain.doFilter(argRequest, argResponse);
    }

    @Override
    public void destroy() {
    }

    private boolean isEnterUri(String strURI) {
        // When no entry pages are configured, this returns false and every request goes through
        // the referer and identity checks.
        if (strURI == null || strURI.length() == 0 || enter_uris == null || enter_uris.length == 0) {
            return false;
        }
        for (String s : enter_uris) {
            if (strURI.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidReferer(String referer) {
        // With no prefixes configured, any referer passes, including a missing one.
        if (referer_prefixs == null || referer_prefixs.length == 0) {
            return true;
        }
        if (referer == null || referer.trim().length() == 0) {
            return false;
        }
        referer = referer.trim();
        for (String s : referer_prefixs) {
            if (referer.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the current visit at index 0 first, so the count includes this request and denied
     * requests are recorded too. Example with second_limit 10 and visit_limit 5: at 12s with
     * earlier visits at 0, 3, 5, 8 and 11s, the cutoff is 2s, so 0 is dropped, 5 remain and the
     * request is allowed; a request at 12.5s makes 6 and is denied. Synchronized because one list
     * is shared by concurrent requests from the same address.
     */
    private synchronized boolean canVisit(List<KeyValue> vRecords, String ip) {
        if (second_limit <= 0 || visit_limit <= 0) {
            return true;
        }
        if (vRecords == null) {
            return false;
        }
        KeyValue kv = new KeyValue(System.currentTimeMillis(), ip);
        vRecords.add(0, kv);

        long time = System.currentTimeMillis();
        time -= second_limit * 1000;
        // Newest records sit at the front, so pruning from the tail removes the oldest first and
        // stops at the first record inside the window.
        while (vRecords.size() > 0) {
            int end = vRecords.size() - 1;
            kv = vRecords.get(end);
            if (kv == null) {
                vRecords.remove(end);
            } else if ((Long)kv.getKey() < time) {
                vRecords.remove(end);
            } else {
                break;
            }
        }

        return vRecords.size() <= visit_limit;
    }
}
