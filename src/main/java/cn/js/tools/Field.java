/*
 * Holds one column's name, lowercase type name and size; equality and hash both come from the same
 * "name:type:size" string, so they agree.
 */
package cn.js.tools;

class Field {
	public String name = null;
	public String type = null;
	public int size = 0;
	@Override
	public int hashCode() {
		return (name + ":" + type + ":" + size).hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Field) || o == null) {
			return false;
		}
		Field of = (Field)o;
		
		return (name + ":" + type + ":" + size).equals(of.name + ":" + of.type + ":" + of.size);
	}
}
