/*
 * Holds one table's primary-key settings and a counter, and derives the next key from them without
 * changing the counter, so repeated calls return the same value until setCurrentKeyNumber is
 * called again.
 */
package cn.js.icode.common.sql.generator;

/**
 * 表的主键信息。
 */
public class TableKey {

	private String tableName = null;
	private String keyName = null;
	private String keyType = null;
	private int keyLength = 0;
	private String prefix = "";
	private int currentKeyNumber = 0;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		// Upper-cased so that getNextKeyValue's test for "CHAR" matches a type given in any case,
		// such as varchar.
		this.keyType = keyType == null ? null : keyType.toUpperCase();
	}

	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		// Null becomes "" so that getNextKeyValue can call prefix.length() and start its
		// StringBuilder from the prefix without a null check.
		this.prefix = prefix == null ? "" : prefix;
	}

	public void setCurrentKeyNumber(int currentKeyNumber) {
		this.currentKeyNumber = currentKeyNumber;
	}

	/**
	 * 下一个主键值：字符型为前缀加补零的流水号，数值型为流水号；超出主键长度时返回null。
	 */
	public Object getNextKeyValue() {
		// Widened to long, so a counter of Integer.MAX_VALUE gives 2147483648 instead of wrapping
		// to a negative number.
		long next = currentKeyNumber + 1L;
		String number = String.valueOf(next);
		if (keyType != null && keyType.indexOf("CHAR") >= 0) {
			StringBuilder sb = new StringBuilder(prefix);
			// Zeros fill the gap between prefix and number. For example, prefix "PO", counter 41
			// and keyLength 6 give "PO0042"; if prefix and number already reach keyLength, no zero
			// is added.
			for (int i = prefix.length() + number.length(); i < keyLength; i++) {
				sb.append('0');
			}
			sb.append(number);
			return sb.length() > keyLength ? null : sb.toString();
		}
		// For a non-character key, keyLength counts digits: keyLength 2 with counter 99 gives
		// "100", which has three digits, so the result is null. Otherwise the value is returned as
		// a Long, not as text.
		return number.length() > keyLength ? null : next;
	}
}
