/*
 * Looks up item lists and single items by category from the console's api/config endpoints,
 * posting UTF-8 form-encoded bodies, and keeps successful replies as JSON text in a cache named
 * "ItemService". Each cache hit is parsed into new Item objects, so callers never share instances.
 * The cache is checked before the console root is tested, so cached entries still answer when no
 * console root is set. A null cache skips both reading and writing.
 */
package cn.js.icode.config.service;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.config.data.Item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.ehcache.Cache;

/**
 * 类型、产品等业务对象的常用信息服务。
 */
public final class ItemService {

	private static Logger log = Logger.getInstance(ItemService.class);

	/**
	 * Values are JSON strings, not Item objects; they are parsed on every read.
	 */
	private static Cache<String, Object> cache = ICodeCache.createCache("ItemService", 300);
	private static HttpClient hc = new HttpClient();

	@SuppressWarnings("unchecked")
	public static List<Item> getItemList(String category, String parentCode) {
		// A null parentCode becomes the text "null" in the key.
		String cacheKey = "ItemList:" + category + ":" + parentCode;
		if (cache != null && cache.containsKey(cacheKey)) {
			try {
				String s = (String)cache.get(cacheKey);
				return JSONArray.parseArray(s).toJavaList(Item.class);
			} catch (Exception ex) {
				// A cached value that fails to parse gives null instead of a fresh fetch.
				return null;
			}
		}

		String consoleRoot = CommonMPI.getConsoleRoot();
		// A console root shorter than five characters counts as not configured and no request is
		// sent.
		if (consoleRoot == null || consoleRoot.length() < 5) {
			return Collections.emptyList();
		}

		if (category == null || category.trim().length() == 0) {
			return Collections.emptyList();
		}

		String service = consoleRoot + "api/config/getItemList";
		try {
			String data = "category=" + URLEncoder.encode(category, "UTF-8");
			// parentCode is left out of the body when null, so the server sees no parent filter.
			if (parentCode != null) {
				data += ("&parentCode=" + URLEncoder.encode(parentCode, "UTF-8"));
			}

			ResponseHandler rh = hc.post(service, data, "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}

			JSONArray arr = json.containsKey("dto") ? json.getJSONArray("dto") : null;
			// A reply without dto is not cached, so that lookup is tried again next call.
			if (cache != null && arr != null) {
				cache.put(cacheKey, arr != null ? arr.toJSONString() : null);
			}

			// A non-200 reply or missing dto gives null, but an exception gives an empty list.
			return arr != null ? arr.toJavaList(Item.class) : null;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return Collections.emptyList();
		}
	}

	public static Item getItem(String category, String itemCode) {
		return getItem(category, itemCode, null);
	}

	/**
	 * Needs a category plus a non-blank itemCode or itemName; nulls become empty strings so the
	 * key and body always carry both, e.g. ("unit", "KG", null) is keyed "Item:unit:KG:".
	 */
	public static Item getItem(String category, String itemCode, String itemName) {
		if (category == null || category.trim().length() == 0) {
			return null;
		}

		if ((itemCode == null || itemCode.trim().length() == 0)
				&& (itemName == null || itemName.trim().length() == 0)) {
			return null;
		}

		if (itemCode == null) {
			itemCode = "";
		}
		if (itemName == null) {
			itemName = "";
		}
		String cacheKey = "Item:" + category + ":" + itemCode + ":" + itemName;
		if (cache != null && cache.containsKey(cacheKey)) {
			try {
				String s = (String)cache.get(cacheKey);
				return JSONObject.parseObject(s).toJavaObject(Item.class);
			} catch (Exception ex) {
				return null;
			}
		}

		String consoleRoot = CommonMPI.getConsoleRoot();
		if (consoleRoot == null || consoleRoot.length() < 5) {
			return null;
		}

		String service = consoleRoot + "api/config/getItem";
		try {
			String data = "category=" + URLEncoder.encode(category, "UTF-8") + "&itemCode=" + URLEncoder.encode(itemCode, "UTF-8")
					+ "&itemName=" + URLEncoder.encode(itemName, "UTF-8");
			ResponseHandler rh = hc.post(service, data, "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}

			json = json.containsKey("dto") ? json.getJSONObject("dto") : null;
			// Only found items are cached; a missing dto, a non-200 reply or an exception give
			// null and are retried next time.
			if (cache != null && json != null) {
				cache.put(cacheKey, json != null ? json.toJSONString() : null);
			}

			return json != null ? json.toJavaObject(Item.class) : null;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return null;
		}
	}

}
