package com.ralledor.android56.dao;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		return (List<Map<String, Object>>) page.get("list");
	}

	@Test
	public void loginStoresEnvAndUserRow() throws Exception {
		assertFalse(dao.isLoginServer("test"));
		assertTrue(dao.loginServer("zhangsan", "123456"));
		assertEquals("1001", MyContext.obj().getClient().getId());
		assertEquals("2002", MyContext.obj().getOrg().getId());
		assertEquals("4001", MyContext.obj().getPerson().getId());
		assertEquals("3001", MyContext.obj().getStation().getId());
		assertTrue(dao.isLoginServer("test"));
		// the m56_user row serves the offline login
		JSONObject env = dao.findUserEnv("zhangsan", "123456");
		assertEquals("1001", env.getJSONObject("client").getString("id"));
		assertNull(dao.findUserEnv("zhangsan", "bad"));
		assertEquals(2, dao.findTenants("zhangsan").length());
	}

	@Test
	public void wrongPasswordAndExpiredTenantGiveTheirCodes() {
		assertFalse(dao.loginServer("zhangsan", "bad"));
		assertEquals("USER_OR_PASSWORD_ERROR", MyContext.result_code);
		assertFalse(dao.loginServer("wangwu", "888888"));
		assertEquals("USER_HAS_EXPIRED", MyContext.result_code);
	}

	@Test
	public void switchTenantAndOrgChangeTheEnv() {
		TestEnv.login("zhangsan", "123456");
		assertTrue(dao.switchTenant("1002"));
		assertEquals("1002", MyContext.obj().getClient().getId());
		assertEquals("2102", MyContext.obj().getOrg().getId());
		assertTrue(dao.isLoginServer("test"));
		assertTrue(dao.switchTenant("1001"));
		assertTrue(dao.switchOrg("2003"));
		assertEquals("2003", MyContext.obj().getOrg().getId());
		assertEquals("3002", MyContext.obj().getStation().getId());
		assertFalse(dao.switchTenant("1003"));
	}

	@Test
	public void personsSyncAndListWithFilterAndPaging() {
		TestEnv.login("zhangsan", "123456");
		assertEquals(3, dao.syncPersonsFromServer());
		Map<String, Object> page = dao.listPersons(null, 0, 1);
		assertEquals(2, page.get("totalRecords"));
		assertEquals(1, list(page).size());
		assertEquals("赵六", list(dao.listPersons("o.code like '%P003%'", 0, 15)).get(0).get("name"));
	}

	@Test
	public void stationsOrgsVehiclesDriversCarriersSyncAndList() {
		TestEnv.login("zhangsan", "123456");
		assertEquals(3, dao.syncStationsFromServer());
		assertEquals(3, dao.listStations(null, 0, 15).get("totalRecords"));
		assertEquals("3002", list(dao.listStations("o.name like '%福田%'", 0, 15)).get(0).get("id"));
		assertTrue(dao.syncOrgsFromServer() > 1);
		assertEquals(1, list(dao.listOrgs("o.id='2003'", 0, 15)).size());
		assertTrue(dao.syncVehiclesFromServer() > 0);
		assertFalse(list(dao.listVehicles(null, 0, 15)).isEmpty());
		assertTrue(dao.syncDriversFromServer() > 0);
		assertFalse(list(dao.listDrivers(null, 0, 15)).isEmpty());
		assertTrue(dao.syncCarriersFromServer() > 0);
		assertFalse(list(dao.listCarriers(null, 0, 15)).isEmpty());
	}

	@Test
	public void facilitiesOfAPartyAndValueLists() {
		TestEnv.login("zhangsan", "123456");
		assertTrue(dao.syncFacilitiesFromServer("7001") > 0);
		for (Map<String, Object> f : list(dao.listFacilities(null, 0, 15)))
			assertNotNull(f.get("name"));
		assertEquals(9, dao.syncLovsFromServer("ilms.ScanItem.scan_type"));
		List<Map<String, Object>> lovs = dao.listLovs("ilms.ScanItem.scan_type");
		assertEquals("05", lovs.get(0).get("code"));
		assertEquals(9, lovs.size());
	}

	@Test
	public void syncWithoutSessionFetchesNothing() {
		assertEquals(0, dao.syncLovsFromServer("ilms.ScanItem.scan_type"));
	}
}
