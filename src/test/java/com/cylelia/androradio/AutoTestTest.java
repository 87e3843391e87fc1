/*
 * Runs the AutoTest activity over three radio lists against the local RadioServer and checks what
 * it reports. The test waits until three things hold: AutoTest has saved the expected radio name
 * as its progress, it shows Success, and the server holds exactly one report. Then it checks that
 * report.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.cylelia.androradio.test.AutoTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AutoTestTest {

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void theAutoTestPlaysEachRadioAndReportsThoseThatFail() throws Exception {
		Host.start();
		Host.launch();
		Host.chooseLists("English", "Français", "Deutsch");
		// Clears earlier reports so the count covers this run alone.
		RadioServer.reports().clear();
		AutoTest test = Robolectric.buildActivity(AutoTest.class).setup().get();
		Context app = RuntimeEnvironment.getApplication();
		TextView result = (TextView) test.findViewById(R.id.testTextView);
		Host.idleUntil(() -> "Stadtfunk".equals(app.getSharedPreferences("AutoTest", 0).getString("AutoTest_RadioName", null))
				&& result.getText().toString().equals("Success") && RadioServer.reports().size() == 1);
		Map<String, String> report = RadioServer.reports().get(0);
		// The single report flags one radio as not working, with its name and a stream URL under
		// the server's BASE.
		assertEquals("notworking", report.get("action"));
		assertEquals("Quiet Hours", report.get("name"));
		assertEquals(RadioServer.BASE + "/streams/gone.mp3", report.get("streamUrl"));
	}
}
