/*
 * Exercises BasicDao against the test server: login failure codes, switching tenant and org, and,
 * for each kind of reference data, a sync from the server followed by local listing with an
 * optional SQL filter and paging. list and names unpack the page maps returned by the list
 * methods, where "list" holds the row maps and "totalRecords" the count of matches. The last tests
 * cover the device number when neither IMEI nor Bluetooth exists, and a sync with no session.
 * Every test starts the environment afresh and builds a new DAO with a null second argument.
 */
package com.ralledor.android56.dao;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class BasicDaoTest extends TestEnv.Settled {
	BasicDao dao;

	@Before
	public void setUp() {
		TestEnv.start();
		dao = new BasicDao(RuntimeEnvironment.getApplication(), null);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> page) {
		// Unchecked cast; a page without a list gives null, and names would then throw on it.
		return (List<Map<String, Object>>) page.get("list");
	}

	static List<Object> names(Map<String, Object> page) {
		// Keeps the rows' order, so the assertions below also check how each list is sorted.
		List<Object> names = new ArrayList<>();
		for (Map<String, Object> row : list(page))
			names.add(row.get("name"));
		return names;
	}

	@Test
	public void expiredTenantGivesItsCode() {
		assertFalse(dao.loginServer("wangwu", "888888"));
		// A failed login leaves its reason in the static MyContext.result_code, not in the return
		// value.
		assertEquals("USER_HAS_EXPIRED", MyContext.result_code);
	}

	@Test
	public void switchTenantAndOrgChangeTheEnv() {
		TestEnv.login("zhangsan", "123456");
		assertTrue(dao.switchTenant("1002"));
		// Switching tenant also moves the current org, to the tenant's own org.
		assertEquals("1002", MyContext.obj().getClient().getId());
		assertEquals("2102", MyContext.obj().getOrg().getId());
		assertTrue(dao.isLoginServer("test"));
		assertTrue(dao.switchTenant("1001"));
		assertTrue(dao.switchOrg("2003"));
		assertEquals("2003", MyContext.obj().getOrg().getId());
		// Switching org also changes the current station.
		assertEquals("3002", MyContext.obj().getStation().getId());
		// The switch reports false for this tenant instead of throwing.
		assertFalse(dao.switchTenant("1003"));
	}

	@Test
	public void personsSyncAndListWithFilterAndPaging() {
		TestEnv.login("zhangsan", "123456");
		assertEquals(3, dao.syncPersonsFromServer());
		// Start 0 with page size 1 returns a single row, while totalRecords counts every match;
		// here that count is 2 although the sync reported 3.
		Map<String, Object> page = dao.listPersons(null, 0, 1);
		assertEquals(2, page.get("totalRecords"));
		assertEquals(1, list(page).size());
		// The filter is a raw SQL condition on the row alias o.
		assertEquals("赵六", list(dao.listPersons("o.code like '%P003%'", 0, 15)).get(0).get("name"));
	}

	@Test
	public void stationsOrgsVehiclesDriversCarriersSyncAndList() {
		TestEnv.login("zhangsan", "123456");
		assertEquals(3, dao.syncStationsFromServer());
		assertEquals(3, dao.listStations(null, 0, 15).get("totalRecords"));
		assertEquals("3002", list(dao.listStations("o.name like '%福田%'", 0, 15)).get(0).get("id"));
		assertEquals(3, dao.syncOrgsFromServer());
		assertEquals(Arrays.asList("福田分部"), names(dao.listOrgs("o.id='2003'", 0, 15)));
		assertEquals(2, dao.syncVehiclesFromServer());
		assertEquals(Arrays.asList("粤B12345", "粤B67890"), names(dao.listVehicles(null, 0, 15)));
		assertEquals(2, dao.syncDriversFromServer());
		assertEquals(Arrays.asList("周师傅", "孙师傅"), names(dao.listDrivers(null, 0, 15)));
		assertEquals(2, dao.syncCarriersFromServer());
		assertEquals(Arrays.asList("南方专线物流", "顺路干线运输公司"), names(dao.listCarriers(null, 0, 15)));
	}

	@Test
	public void facilitiesOfAPartyAndValueLists() {
		TestEnv.login("zhangsan", "123456");
		assertEquals(2, dao.syncFacilitiesFromServer("7001"));
		assertEquals(Arrays.asList("顺路东莞站", "顺路广州站"), names(dao.listFacilities(null, 0, 15)));
		assertEquals(9, dao.syncLovsFromServer("ilms.ScanItem.scan_type"));
		List<Map<String, Object>> lovs = dao.listLovs("ilms.ScanItem.scan_type");
		// The rows come back ordered, with code 05 first.
		assertEquals("05", lovs.get(0).get("code"));
		assertEquals(9, lovs.size());
		// another type's sync keeps the scan types
		assertEquals(6, dao.syncLovsFromServer("ems.ExceptionInfo.exp_type"));
		assertEquals(9, dao.listLovs("ilms.ScanItem.scan_type").size());
	}

	/** A device without IMEI and without Bluetooth still gets a device number (a DAO stamps its rows with it). */
	@Test
	public void deviceNumberWithoutImeiOrBluetooth() {
		// With Bluetooth off and the stored number removed, getDeviceNo must build a new number,
		// and it is still 32 characters long.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MyContext.obj().getAttrs().remove(MyContext.DEVICE_NO);
		assertEquals(32, MyContext.obj().getDeviceNo(RuntimeEnvironment.getApplication()).length());
	}

	@Test
	public void syncWithoutSessionFetchesNothing() {
		// No login in this test, so the sync returns 0 rows.
		assertEquals(0, dao.syncLovsFromServer("ilms.ScanItem.scan_type"));
	}
}
