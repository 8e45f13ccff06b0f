/*
 * Calls the static basis and config services for organizations, partners, item dictionaries,
 * parameters and audit tasks, and checks them against the console data the assertions name.
 * Unknown ids give null, not exceptions. The parameter test writes directly into the shared
 * ICodeCache to show that the second lookup is served from there. The audit test follows a bill
 * from task creation through approvals, a rejection and the removal of tasks still pending.
 */
package cn.js.icode.basis.service;

import static org.junit.Assert.*;

import cn.js.icode.basis.data.Partner;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.config.data.AuditTask;
import cn.js.icode.config.data.Item;
import cn.js.icode.config.service.AuditService;
import cn.js.icode.config.service.AuditTaskService;
import cn.js.icode.config.service.ItemService;
import cn.js.icode.config.service.ParameterService;

import java.util.List;

import org.junit.Test;

/**
 * The console client services against the console stand-in (stubs/console).
 */
public class ConsoleClientTest
{
	@Test
	public void organizations()
	{
		assertEquals("南京办事处", OrganizationService.getObject(3L).getName());
		assertEquals(Long.valueOf(2), OrganizationService.getObject(3L).getParentId());
		// The full name joins the chain from the top organization down with "/": id 3 sits under
		// id 2, which sits under the top.
		assertEquals("总公司/华东分公司/南京办事处", OrganizationService.getFullName(3L));
		// Reloads the tree, then checks that names still resolve afterwards.
		OrganizationService.refreshRoot();
		assertEquals("总公司/华北分公司", OrganizationService.getFullName(4L));
		// An unknown id gives null from both getObject and getFullName.
		assertNull(OrganizationService.getObject(999L));
		assertNull(OrganizationService.getFullName(999L));
	}

	@Test
	public void partners()
	{
		Partner p = PartnerService.getObject("P002");
		assertEquals("钟山物流", p.getName());
		assertFalse(p.isActive());
		assertNull(PartnerService.getObject("P999"));
		// Only active partners are listed. P002 above is inactive and absent, which leaves two,
		// with P003 second.
		List<Partner> active = PartnerService.getActivePartnerList();
		assertEquals(2, active.size());
		assertEquals("P003", active.get(1).getId());
	}

	@Test
	public void items()
	{
		// A null parent gives the top-level REGION items; "JS" gives that item's children.
		assertEquals(3, ItemService.getItemList("REGION", null).size());
		List<Item> children = ItemService.getItemList("REGION", "JS");
		assertEquals("苏州", children.get(1).getItemName());
		// The three-argument form looks an item up by its name under a parent and yields its code.
		assertEquals("NJ", ItemService.getItem("REGION", null, "南京").getItemCode());
		assertEquals("个", ItemService.getItem("UNIT", "PCS").getItemName());
		assertNull(ItemService.getItem("UNIT", "BOX"));
	}

	@Test
	public void theSecondParameterCallIsServedFromTheCache()
	{
		assertEquals("50000", ParameterService.getParameter("order", "maxAmount").getParameterValue());
		// The cache name and the key pattern "Parameter:<module>:<name>" must be the ones
		// ParameterService reads. Otherwise the next call would still answer "50000" instead of
		// "cached".
		ICodeCache.createCache("ParameterService", 300).put("Parameter:order:maxAmount",
				"{\"module\":\"order\",\"parameterName\":\"maxAmount\",\"parameterValue\":\"cached\"}");
		assertEquals("cached", ParameterService.getParameter("order", "maxAmount").getParameterValue());
		assertNull(ParameterService.getParameter("order", "none"));
	}

	@Test
	public void aBillThroughItsAudit()
	{
		// nanoTime gives a bill number unused by earlier runs, so the count and the last list
		// entry below belong to this run alone.
		String bill = "PO-" + System.nanoTime();
		int pending = AuditTaskService.getMyAuditTaskCount(2L, "PURCHASE", false);
		// createTasks reports 2 tasks for the bill; users 2 and 3 each audit it below.
		assertEquals(2, AuditTaskService.createTasks(1L, "PURCHASE", bill));
		assertEquals(pending + 1, AuditTaskService.getMyAuditTaskCount(2L, "PURCHASE", false));
		List<AuditTask> mine = AuditTaskService.getMyAuditTaskList(2L, "PURCHASE", false, 1, 1000);
		assertEquals(bill, mine.get(mine.size() - 1).getBizNo());
		// As asserted, doAudit answers 0 for a user holding no task on the bill, 1 and 2 for the
		// first and second approvals, and 3 for a rejection.
		assertEquals(0, AuditService.doAudit(1L, "PURCHASE", bill, true, "not an auditor"));
		assertEquals(1, AuditService.doAudit(2L, "PURCHASE", bill, true, "同意"));
		assertEquals(2, AuditService.doAudit(3L, "PURCHASE", bill, true, "同意"));
		List<AuditTask> tasks = AuditTaskService.getBillAuditTaskList("PURCHASE", bill);
		assertEquals(Boolean.TRUE, tasks.get(0).getPassFlag());
		assertEquals("同意", tasks.get(1).getComment());
		assertTrue(AuditTaskService.getBillAuditTaskHtml("PURCHASE", bill).contains("<td>审核员乙</td><td>通过</td>"));

		String other = bill + "-2";
		AuditTaskService.createTasks(1L, "PURCHASE", other);
		assertEquals(3, AuditService.doAudit(2L, "PURCHASE", other, false, "驳回"));
		// After the rejection, one task is still pending and is deleted. The rejected task
		// remains, and a second delete finds nothing.
		assertEquals(1, AuditTaskService.deletePendingTasks("PURCHASE", other));
		assertEquals(1, AuditTaskService.getBillAuditTaskList("PURCHASE", other).size());
		assertEquals(0, AuditTaskService.deletePendingTasks("PURCHASE", other));
	}
}
