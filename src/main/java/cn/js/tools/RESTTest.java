/*
 * Fills a placeholder in a URL template; the brackets are escaped because replaceAll takes a
 * regex, where bare brackets form a character class.
 */
package cn.js.tools;

public class RESTTest {
	public static void main(String[] args) throws Exception {
		String s = "http://member.example/service/restful/fee?access_token=[ACCESS_TOKEN]&_method=put";
		s = s.replaceAll("\\[ACCESS_TOKEN\\]", "__adf_");
		System.out.println(s);

	}
}
