/*
 * Holds one business parameter as a serializable bean, keeping its module, name and value as
 * strings.
 */
package cn.js.icode.config.data;

import java.io.Serializable;

/**
 * 业务参数
 */
public class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field stays null until its setter runs, so a getter on an unset parameter returns null.
	 */
	private String module = null;
	private String parameterName = null;
	private String parameterValue = null;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}
}
