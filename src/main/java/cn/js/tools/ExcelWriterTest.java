/*
 * Builds a small sheet starting at row 1, column 1: a header row, ten numbered rows, then a date
 * at row 12.
 */
package cn.js.tools;

import cn.js.icode.common.file.ExcelWriter;

import java.awt.Dimension;
import java.util.Date;

public class ExcelWriterTest {
	public static void main(String[] args) {
		String file = "D:\\report.xls";
		ExcelWriter ew = null;
		try{
			ew = new ExcelWriter(file);
			ew.createSheet("第一个工作簿", 0);
			ew.toRow(1);
			ew.toColumn(1);
			//标题
			String[] headers = {"序号", "学生姓名", "学号"};
			// Offsets read before and after the headers bound the header range, and this first one
			// also starts the bordered range taken once the body is written.
			Dimension off1 = ew.getOffset();
			for(String s : headers) {
				ew.writeCell(s);
			}
			Dimension off2 = ew.getOffset();
			ew.setHeader(off1, off2);
			//正文
			for(int i = 0; i < 10; i++) {
				//换行
				ew.nextRow();
				//到列
				ew.toColumn(1);
				ew.writeCell(i + 1);
				ew.writeCell("张三 " + i);
				ew.writeCell("No. " + i);
			}
			Dimension off3 = ew.getOffset();
			ew.setBorder(off1, off3);
			ew.toRow(12);
			ew.writeCell(new Date());
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			try {
				if(ew != null) {
					ew.close();
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
