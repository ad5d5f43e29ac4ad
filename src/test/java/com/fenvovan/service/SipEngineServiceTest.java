/*
 * Checks SipEngineService under Robolectric with no softswitch running. The service is only built
 * and created, never given init_lib. The checks are its start result, its binder and its random
 * helpers.
 */
package com.fenvovan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipEngineServiceTest {
	@Test
	public void hostStartsAndBindsTheService() {
		SipEngineService service = Robolectric.buildService(SipEngineService.class).create().get();
		// A null intent with flags 0 and start id 1 must still give START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		// The binder has to hand back the very instance that was created, not a new service.
		assertSame(service, ((SipEngineService.LocalBinder) service.onBind(new Intent())).getService());
	}

	@Test
	public void randomValuesStayInTheirRange() {
		assertEquals("", SipEngineService.generateRandomString(0));
		// Length 0 gives the empty string, and every one of 60 characters comes from the seven
		// digits in the class.
		assertTrue(SipEngineService.generateRandomString(60).matches("[5796824]{60}"));
		// getRandomNumber is an instance method, so it needs a created service; the result must
		// lie in 0 to 99.
		int n = Robolectric.buildService(SipEngineService.class).create().get().getRandomNumber();
		assertTrue(n >= 0 && n < 100);
	}
}
