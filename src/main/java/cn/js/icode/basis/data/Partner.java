/*
 * Serializable bean for a partner with a String id, a name and an active flag; id and name start
 * null, and a new partner is inactive until setActive(true) is called.
 */
package cn.js.icode.basis.data;

import java.io.Serializable;

/**
 * 合作伙伴
 */
public class Partner implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = null;
	private String name = null;
	private boolean active = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
