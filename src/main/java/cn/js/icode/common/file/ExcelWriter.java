/*
 * Builds an .xls workbook in memory through a row and column cursor. createSheet must be called
 * before any write, and it resets the cursor. Each writeCell fills the cell at the cursor and
 * moves one column right; nextRow, toRow and toColumn move the cursor explicitly. getOffset
 * reports the cursor so callers can mark a range for setHeader or setBorder. close writes the
 * workbook to the file named at construction.
 */
package cn.js.icode.common.file;

import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

/**
 * Excel（.xls）写入器：在光标处写单元格，写后光标右移一列。
 */
public class ExcelWriter
{
	private String file = null;
	private Workbook workbook = new HSSFWorkbook();
	private Sheet sheet = null;
	private int rowIndex = 0;
	private int columnIndex = 0;

	public ExcelWriter(String file)
	{
		this.file = file;
	}

	public void createSheet(String name, int index)
	{
		sheet = workbook.createSheet(name);
		// setSheetOrder moves the new sheet to position index, which must lie within the current
		// sheet count.
		workbook.setSheetOrder(name, index);
		rowIndex = 0;
		columnIndex = 0;
	}

	public void toRow(int row)
	{
		rowIndex = row;
	}

	public void toColumn(int column)
	{
		columnIndex = column;
	}

	/**
	 * 移到下一行的第一列
	 */
	public void nextRow()
	{
		rowIndex++;
		columnIndex = 0;
	}

	private Cell nextCell()
	{
		// CellUtil returns the existing row and cell, or creates them, so writing a position twice
		// overwrites it.
		Row row = CellUtil.getRow(rowIndex, sheet);
		return CellUtil.getCell(row, columnIndex++);
	}

	public void writeCell(String value)
	{
		nextCell().setCellValue(value);
	}

	public void writeCell(int value)
	{
		nextCell().setCellValue(value);
	}

	public void writeCell(Date value)
	{
		Cell cell = nextCell();
		cell.setCellValue(value);
		// getFormat reuses the format when the workbook already has it. CellUtil shares a matching
		// style instead of adding one per cell, and the column is resized to fit the date text.
		short format = workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss");
		CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT, format);
		sheet.autoSizeColumn(cell.getColumnIndex());
	}

	/**
	 * 光标位置：width 为列，height 为行
	 */
	public Dimension getOffset()
	{
		return new Dimension(columnIndex, rowIndex);
	}

	/**
	 * 标题样式：行 from.height 至 to.height，列 from.width 至 to.width 之前一列
	 */
	public void setHeader(Dimension from, Dimension to)
	{
		Font font = workbook.createFont();
		font.setBold(true);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(CellUtil.FONT, font.getIndex());
		props.put(CellUtil.ALIGNMENT, HorizontalAlignment.CENTER);
		props.put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
		props.put(CellUtil.FILL_FOREGROUND_COLOR, IndexedColors.GREY_25_PERCENT.getIndex());
		setStyle(from, to, props);
	}

	/**
	 * 细边框：范围同 setHeader
	 */
	public void setBorder(Dimension from, Dimension to)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(CellUtil.BORDER_TOP, BorderStyle.THIN);
		props.put(CellUtil.BORDER_BOTTOM, BorderStyle.THIN);
		props.put(CellUtil.BORDER_LEFT, BorderStyle.THIN);
		props.put(CellUtil.BORDER_RIGHT, BorderStyle.THIN);
		setStyle(from, to, props);
	}

	private void setStyle(Dimension from, Dimension to, Map<String, Object> props)
	{
		// Rows run inclusive to to.height, but columns stop before to.width, which matches
		// getOffset after a row is written. Writing 3 cells in row 0 gives width 3, so from (0,0)
		// to (3,0) styles columns 0 to 2.
		for (int r = from.height; r <= to.height; r++)
		{
			Row row = CellUtil.getRow(r, sheet);
			for (int c = from.width; c < to.width; c++)
				CellUtil.setCellStyleProperties(CellUtil.getCell(row, c), props);
		}
	}

	/**
	 * 写入文件并关闭
	 */
	public void close() throws IOException
	{
		OutputStream os = new FileOutputStream(file);
		try
		{
			workbook.write(os);
		}
		finally
		{
			// The stream and the workbook are closed even when writing fails.
			os.close();
			workbook.close();
		}
	}
}
