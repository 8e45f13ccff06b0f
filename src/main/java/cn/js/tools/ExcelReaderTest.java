/*
 * Prints every row of the first sheet with tab-separated cells: nextRow advances until it returns
 * false, readCell gives cells until null, and the reader is closed in finally.
 */
package cn.js.tools;

import cn.js.icode.common.file.ExcelReader;

public class ExcelReaderTest {
	public static void main(String[] args) throws Exception {
		String file = "D:\\report.xls";
		ExcelReader er = null;
		try{
			er = new ExcelReader(file);
			er.setSheetIndex(0);
			String s = null;
			while(er.nextRow()) {
				while((s = er.readCell()) != null) {
					System.out.print("\t" + s);
				}
				System.out.println();
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			try {
				if(er != null) {
					er.close();
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
