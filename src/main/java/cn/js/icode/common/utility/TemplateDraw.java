/*
 * Turns a template into one regular expression, then extracts named values from content that
 * matches it. The constructor replaces each ${name} with a lazy group and records the names in
 * order. drawDatas maps each group back to its name.
 */
package cn.js.icode.common.utility;

import cn.js.icode.common.file.FileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模板抽取：模板中以 ${name} 标记数据的位置，从内容中取出各标记对应的数据。
 */
public class TemplateDraw
{
	private static Pattern marker = Pattern.compile("\\$\\{([^}]+)\\}");

	private List<String> names = new ArrayList<String>();
	private Pattern pattern = null;

	public TemplateDraw(String templateFile) throws IOException
	{
		String template = new FileReader(templateFile).readString();
		StringBuilder regex = new StringBuilder();
		Matcher m = marker.matcher(template);
		int end = 0;
		while (m.find())
		{
			// The text before each marker is quoted, then a lazy group is added. With DOTALL a
			// value can span lines.
			regex.append(literal(template.substring(end, m.start()))).append("(.*?)");
			names.add(m.group(1));
			end = m.end();
		}
		regex.append(literal(template.substring(end)));
		pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/**
	 * 模板文字，其中的连续空白可匹配任意连续空白
	 */
	private static String literal(String text)
	{
		StringBuilder sb = new StringBuilder();
		// Limit -1 keeps leading and trailing empty parts, so edge whitespace also becomes \s+. "a
		// b" becomes quoted a, \s+, quoted b, and a template space needs at least one whitespace
		// character in the content.
		String[] parts = text.split("\\s+", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append("\\s+");
			if (parts[i].length() > 0)
				sb.append(Pattern.quote(parts[i]));
		}
		return sb.toString();
	}

	/**
	 * 说明：按模板顺序返回各标记的数据，内容与模板不符时返回空的 Map
	 */
	public Map<String, String> drawDatas(String content)
	{
		Map<String, String> datas = new LinkedHashMap<String, String>();
		Matcher m = pattern.matcher(content);
		// The whole content must match. A repeated name keeps its first position in the map but
		// takes the later value.
		if (m.matches())
		{
			for (int i = 0; i < names.size(); i++)
				datas.put(names.get(i), m.group(i + 1));
		}
		return datas;
	}
}
