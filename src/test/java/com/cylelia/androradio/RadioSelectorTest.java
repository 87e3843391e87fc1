/*
 * Launches the main screen through Host and checks that its grid is a RadioGridView and its
 * control bar a ControlBar, the classes the other tests cast these views to; tearDown stops Host
 * afterwards.
 */
package com.cylelia.androradio;

import static org.junit.Assert.assertTrue;

import com.cylelia.androradio.view.ControlBar;
import com.cylelia.androradio.view.RadioGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioSelectorTest {

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void theMainScreenStartsWithItsGridAndControlBar() throws Exception {
		Host.start();
		RadioSelector main = Host.launch();
		assertTrue(main.findViewById(R.id.GridView) instanceof RadioGridView);
		assertTrue(main.findViewById(R.id.control_bar) instanceof ControlBar);
	}
}
