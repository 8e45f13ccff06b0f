/*
 * Serializable bean holding an organization's Long id, a Long parent id and a name; all three
 * start null and are read and written only through the getters and setters.
 */
package cn.js.icode.basis.data;

import java.io.Serializable;

/**
 * 组织机构
 */
public class Organization implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id = null;
	private Long parentId = null;
	private String name = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
