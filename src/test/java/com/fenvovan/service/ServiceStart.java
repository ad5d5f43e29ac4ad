package com.fenvovan.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zayan.ui2.SettingsPreferenceActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: does the host's part, then as a client starts the stack and registers
 * with the settings given as -Dsip.user, -Dsip.password, -Dsip.host and -Dsip.port.
 * Run: python3 stubs/softswitch.py 5060 & then mvn -q test -Dtest=ServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		String host = System.getProperty("sip.host", "localhost"), port = System.getProperty("sip.port", "5060");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", System.getProperty("sip.user", "1001"))
				.putString("password", System.getProperty("sip.password", "secret1001")).putString("host", host)
				.putString("port", port).putString("outbound", host).putString("outboundport", port).commit();
		SipEngineService created = Robolectric.buildService(SipEngineService.class).create().get();
		SipEngineService service = ((SipEngineService.LocalBinder) created.onBind(new Intent())).getService();
		service.init_lib();
		service.register(app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		System.out.println("REG broadcast: " + sent.get(sent.size() - 1).getExtras());
		System.out.println("STATUS_RETURN: " + SettingsPreferenceActivity.STATUS_RETURN);
	}
}
