/*
 * Runs SipEngineService against stubs/softswitch.py, which is started once per class on a free UDP
 * port and destroyed after the last test. One static service is created and given init_lib in the
 * first setUp, and its stack carries over between tests, so tests that destroy it start it again.
 * Each setUp restores the default account. A test then drives register, call, fetch or mute and
 * checks the newest broadcast, STATUS_RETURN or captured log lines.
 */
package com.fenvovan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.fenvovan.stack.StackAppCallback;
import com.fenvovan.stack.fenvovanUA;
import com.zayan.ui2.SettingsActivity;
import com.zayan.ui2.SettingsPreferenceActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The stack calls against stubs/softswitch.py. One service starts the stack once and serves every
 * test here.
 */
@RunWith(RobolectricTestRunner.class)
public class StackTest {
	private static Process softswitch;
	/**
	 * The softswitch's UDP port, used as the outbound port and as the fetchOpcode target.
	 */
	private static int port;
	/**
	 * Static so the single started stack survives across test instances.
	 */
	private static SipEngineService service;
	private Application app;

	@BeforeClass
	public static void startSoftswitch() throws Exception {
		port = freePort();
		softswitch = new ProcessBuilder("python3", "stubs/softswitch.py", "" + port).start();
		// Blocks until the softswitch writes its first output line, so no test starts before that
		// point.
		new BufferedReader(new InputStreamReader(softswitch.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopSoftswitch() {
		softswitch.destroy();
	}

	/**
	 * Binds an ephemeral UDP socket and closes it, returning a port with nothing listening; the
	 * fetch failure case relies on this too.
	 */
	private static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() {
		// Set before any stack start, as several tests search the PJLOG output.
		SettingsActivity.enableLogger = true;
		app = RuntimeEnvironment.getApplication();
		if (service == null) {
			service = Robolectric.buildService(SipEngineService.class).create().get();
			service.init_lib();
		}
		// Tests change the account, so every test begins again from user 1001 on host port 5060.
		settings("1001", "secret1001", "5060");
	}

	private void settings(String user, String password, String hostPort) {
		// Packets go to the outbound localhost:port, while the host port only shapes the request
		// URI, as the 5080 test shows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", user).putString("password", password)
				.putString("host", "localhost").putString("port", hostPort).putString("outbound", "localhost")
				.putString("outboundport", "" + port).putString("opcode", "7788").commit();
	}

	private static Intent sent() {
		List<Intent> all = shadowOf(service.getApplication()).getBroadcastIntents();
		// Takes the most recent broadcast; with none recorded this throws
		// IndexOutOfBoundsException.
		return all.get(all.size() - 1);
	}

	private static void assertSent(String from, int callStatus, int statusCode) {
		Intent intent = sent();
		assertEquals(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER, intent.getAction());
		assertEquals(from, intent.getStringExtra("from"));
		// The default of -9 tells a missing extra apart from real values such as 0.
		assertEquals(callStatus, intent.getIntExtra("callStatus", -9));
		assertEquals(statusCode, intent.getIntExtra("statusCode", -9));
	}

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void initLibStartsTheStack() {
		// Destroys the running stack first so that init_lib starts it fresh and returns 0.
		fenvovanUA.stackDestroy();
		assertEquals(0, service.init_lib());
		assertTrue(logged("onStarted", "stack started"));
	}

	@Test
	public void registerWithTheRightPassword() {
		service.register(app);
		assertEquals("Registered", SettingsPreferenceActivity.STATUS_RETURN);
		// A registration reports from "REG", callStatus 0 and the SIP code 200.
		assertSent("REG", 0, 200);
	}

	@Test
	public void registerFailuresKeepTheReasonPhrase() {
		// A wrong password gets 403, and the status text is the reply's reason phrase,
		// "Forbidden".
		settings("1001", "wrong", "5060");
		service.register(app);
		assertSent("REG", 0, 403);
		assertEquals("Forbidden", SettingsPreferenceActivity.STATUS_RETURN);
		// User 4040 gets 404, so STATUS_RETURN becomes "Not Found".
		settings("4040", "secret1001", "5060");
		service.register(app);
		assertSent("REG", 0, 404);
		assertEquals("Not Found", SettingsPreferenceActivity.STATUS_RETURN);
	}

	@Test
	public void registerOnAnotherPortNamesIt() {
		settings("1001", "secret1001", "5080");
		service.register(app);
		assertSent("REG", 0, 200);
		// The host port 5080 appears in the REGISTER request line, although the packet still goes
		// to the outbound port.
		assertTrue(logged("PJLOG", "REGISTER sip:localhost:5080 SIP/2.0"));
	}

	@Test
	public void unRegisterRemovesTheBinding() {
		service.register(app);
		service.unRegister();
		// Unregistering reports callStatus 1, and a call afterwards is refused with 403 and
		// callStatus 6.
		assertSent("REG", 1, 200);
		service.makeCall("5551234", app);
		assertSent("CALL", 6, 403);
	}

	@Test
	public void fetchOpcodeBroadcastsTheOperatorSettings() throws Exception {
		service.register(app);
		fenvovanUA.fetchOpcode("localhost:" + port, "7788");
		// udpstatus 1 means the opcode 7788 was found, and the reply's fields arrive as JSON.
		assertEquals(1, sent().getIntExtra("udpstatus", -9));
		// Fetch broadcasts carry no "from" extra, unlike REG and CALL broadcasts.
		assertFalse(sent().hasExtra("from"));
		JSONObject json = new JSONObject(sent().getStringExtra("udpresponse"));
		assertEquals("proxy.operator.test:5060", json.getString("outBound"));
		assertEquals("sip.operator.test", json.getString("sip"));
		assertEquals("00", json.getString("dp"));
		fenvovanUA.fetchOpcode("localhost:" + port, "0000");
		// An unknown opcode gives udpstatus 0.
		assertEquals(0, sent().getIntExtra("udpstatus", -9));
		// No listener gives udpstatus -1 with an empty sip field.
		fenvovanUA.fetchOpcode("localhost:" + freePort(), "7788");
		assertEquals(-1, sent().getIntExtra("udpstatus", -9));
		assertEquals("", new JSONObject(sent().getStringExtra("udpresponse")).getString("sip"));
		service.register(app);
		// A later registration broadcast does not carry the earlier fetch's udpresponse.
		assertFalse(sent().hasExtra("udpresponse"));
	}

	@Test
	public void destroyAndRestartTheStack() {
		service.destroyService();
		// destroyService logs onStopped with 0, while stackRestart logs it with 1 before starting
		// again.
		assertTrue(logged("onStopped", "0"));
		fenvovanUA.stackRestart("mars-android", SettingsActivity.pTime);
		assertTrue(logged("onStopped", "1"));
		assertTrue(logged("onStarted", "stack started"));
		service.register(app);
		assertSent("REG", 0, 200);
	}

	@Test
	public void callConnectsAndHangsUp() {
		AudioManager audio = service.getSystemService(AudioManager.class);
		service.register(app);
		service.makeCall("5551234", app);
		// A connected call reports callStatus 5 with 200 and switches the audio mode to
		// in-communication.
		assertSent("CALL", 5, 200);
		assertEquals(1, service.isActiveCall());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		service.hangup();
		assertSent("CALL", 6, 200);
		assertEquals(0, service.isActiveCall());
		// Hangup reports callStatus 6 and restores the mode that AudioControl saved, here normal.
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void callToAnUnknownNumberFails() {
		service.register(app);
		// A malformed number and an empty number both end in 404. Each is followed by a hangup
		// with no active call.
		for (String number : new String[] {"55x12", ""}) {
			service.makeCall(number, app);
			assertSent("CALL", 6, 404);
			assertEquals(0, service.isActiveCall());
			service.hangup();
		}
	}

	@Test
	public void muteReachesTheStack() {
		service.mute();
		// The mute state reaches the stack log as "mute 1" and then "mute 0".
		assertTrue(logged("PJLOG", "mute 1"));
		service.unMute();
		assertTrue(logged("PJLOG", "mute 0"));
	}

	@Test
	public void plainCallbackOwnershipAndDelete() {
		// The plain base callback takes every call without writing to PJLOG, and a second delete
		// is allowed.
		StackAppCallback plain = new StackAppCallback();
		plain.swigReleaseOwnership();
		plain.swigTakeOwnership();
		plain.onStarted("x");
		plain.onStopped(0);
		plain.onRegCallback(200, 0, "OK");
		plain.onCallCallback(5, 200, "OK");
		plain.onFetchCallback(1, "", "", "", "", "", "");
		plain.stackLogging(4, "x");
		plain.delete();
		plain.delete();
		assertFalse(logged("PJLOG", "x"));
	}
}
