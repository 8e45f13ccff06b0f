/*
 * Loads a template, reads a page's text from a file and lets drawDatas pull named pieces into a
 * map; each key is printed under a separator line, followed by its value.
 */
package cn.js.tools;

import cn.js.icode.common.file.FileReader;
import cn.js.icode.common.utility.TemplateDraw;

import java.util.Map;
import java.util.Set;

public class TemplateDrawTest {
	public static void main(String[] args) throws Exception {
		TemplateDraw td = new TemplateDraw("login2007.tpl");
		FileReader fr = new FileReader("E:\\login2007.jsp");
		Map<String, String> mp = td.drawDatas(fr.readString());
		Set<String> keys = mp.keySet();
		for(String key : keys) {
			System.out.println("\n===========================> " + key);
			System.out.println();
			String value = mp.get(key);
			System.out.println(value);
		}
	}
}
