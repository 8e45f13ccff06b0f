/*
 * Serializable bean for one audit task: Long ids for the task, the applicant and the auditor, a
 * business code and number, a pass flag and a comment, all null at first.
 */
package cn.js.icode.config.data;

import java.io.Serializable;

/**
 * 审核任务，passFlag 为空表示尚未审核
 */
public class AuditTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id = null;
	/**
	 * Applicant and auditor are held as Long ids only, not as objects.
	 */
	private Long applicantId = null;
	private Long auditUserId = null;
	private String bizCode = null;
	private String bizNo = null;
	/**
	 * Boxed Boolean, so it can hold null as well as true and false.
	 */
	private Boolean passFlag = null;
	private String comment = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getApplicantId() {
		return applicantId;
	}

	public void setApplicantId(Long applicantId) {
		this.applicantId = applicantId;
	}

	public Long getAuditUserId() {
		return auditUserId;
	}

	public void setAuditUserId(Long auditUserId) {
		this.auditUserId = auditUserId;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public String getBizNo() {
		return bizNo;
	}

	public void setBizNo(String bizNo) {
		this.bizNo = bizNo;
	}

	public Boolean getPassFlag() {
		return passFlag;
	}

	public void setPassFlag(Boolean passFlag) {
		this.passFlag = passFlag;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
