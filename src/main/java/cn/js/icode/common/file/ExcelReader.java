/*
 * Reads a whole .xls workbook into memory and walks it row by row, cell by cell. The constructor
 * loads the file, closes the stream and selects the first sheet. nextRow must be called before the
 * first readCell, and setSheetIndex restarts the walk on another sheet.
 */
package cn.js.icode.common.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel（.xls）读取器，按行、按单元格顺序读取。
 */
public class ExcelReader
{
	private Workbook workbook = null;
	private Sheet sheet = null;
	private Row row = null;
	private int rowIndex = -1;
	private int cellIndex = 0;
	private DataFormatter formatter = new DataFormatter();

	public ExcelReader(String file) throws IOException
	{
		InputStream is = new FileInputStream(file);
		try
		{
			workbook = new HSSFWorkbook(is);
		}
		finally
		{
			is.close();
		}
		setSheetIndex(0);
	}

	public void setSheetIndex(int index)
	{
		sheet = workbook.getSheetAt(index);
		rowIndex = -1;
		row = null;
	}

	/**
	 * 移到下一行，已过最后一行时返回false
	 */
	public boolean nextRow()
	{
		// rowIndex starts at -1, so the first call moves to row 0; getLastRowNum is the last
		// 0-based row index.
		if (rowIndex >= sheet.getLastRowNum())
			return false;
		// A row with no cells comes back null, and readCell then returns null at once.
		row = sheet.getRow(++rowIndex);
		cellIndex = 0;
		return true;
	}

	/**
	 * 读取当前行的下一个单元格，按Excel显示的文字返回；已过本行最后一个单元格时返回null
	 */
	public String readCell()
	{
		// getLastCellNum is one past the last cell, so a row with cells 0 to 4 gives five reads;
		// blank cells in between read as an empty string.
		if (row == null || cellIndex >= row.getLastCellNum())
			return null;
		return formatter.formatCellValue(row.getCell(cellIndex++));
	}

	public void close() throws IOException
	{
		workbook.close();
	}
}
