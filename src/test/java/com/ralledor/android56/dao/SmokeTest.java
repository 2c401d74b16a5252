package com.ralledor.android56.dao;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.ems.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		assertEquals("1.2.5.20160525", MyContext.APP_VERSION);
		new BasicDao(RuntimeEnvironment.getApplication(), null).getReadableDatabase();
	}
}
