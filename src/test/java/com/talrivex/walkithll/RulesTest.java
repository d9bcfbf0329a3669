/*
 * Checks two screen rules with Robolectric: the multi-location chooser, built straight from an
 * intent, groups runs of one city under header rows and returns the chosen place's index among
 * places only, and the statistics screen sizes the numbers and units of a walk's time. Each test
 * calls Harness.holdTasks first and Harness.stop last; only the statistics test calls
 * Harness.start and goes planner, map, statistics through Harness.next.
 */
package com.talrivex.walkithll;

import static com.talrivex.walkithll.Harness.click;
import static com.talrivex.walkithll.Harness.next;
import static com.talrivex.walkithll.Harness.planner;
import static com.talrivex.walkithll.Harness.row;
import static com.talrivex.walkithll.Harness.pickCircular;
import static com.talrivex.walkithll.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules that the jobs rest on, beyond the paths of the job tests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		Harness.holdTasks();
	}

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	@Test
	public void chooserGroupsRunsOfOneCityAndReturnsTheIndexAmongPlaces() {
		// Four places in two runs (Hull, Hull, York, York) should give six rows: header Hull, East
		// Park, Hull Minster, header York, Hull Road Park, and the last place, Hull.
		Intent matches = new Intent("com.talrivex.HLLMULTILOCATION").putExtra("listIndex", 0).putExtra("multiCount", 4)
				.putExtra("locationCity", new String[] {"Hull", "Hull", "York", "York"})
				.putExtra("fromtoOptions", new String[] {"East Park (park), Holderness Road", "Hull Minster, Church Side",
						"Hull Road Park (park)", "Hull"});
		MultiLocationActivity chooser = Robolectric.buildActivity(MultiLocationActivity.class, matches).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.multiloc_list);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Hull", row(list, 0, R.id.multiloc_locn));
		// A header row hides its address view.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.multiloc_address).getVisibility());
		// "Hull Minster, Church Side" splits at the comma into name and address, and with no
		// parenthesised kind the relation stays empty.
		assertEquals("Hull Minster", row(list, 2, R.id.multiloc_locn));
		assertEquals("Church Side", row(list, 2, R.id.multiloc_address));
		assertEquals("", row(list, 2, R.id.multiloc_relation));
		assertEquals("York", row(list, 3, R.id.multiloc_locn));
		// "Hull Road Park (park)" has no comma, so the whole text stays the name, while its
		// relation still reads park.
		assertEquals("Hull Road Park (park)", row(list, 4, R.id.multiloc_locn));
		assertEquals("park", row(list, 4, R.id.multiloc_relation));

		// Row 3 is the York header, so clicking it must leave the chooser open.
		shadowOf(list).performItemClick(3);
		assertFalse(chooser.isFinishing());
		// Row 5 is the fourth place, so the result is 3: the two header rows above it are not
		// counted.
		shadowOf(list).performItemClick(5);
		assertEquals("3", shadowOf(chooser).getResultIntent().getData().toString());
	}

	@Test
	public void statisticsSizeTheNumbersAndUnitsOfATimeInHours() throws Exception {
		Harness.start();
		RouteSpecActivity planner = planner();
		pickCircular(planner, R.id.time_button4, R.id.speed_button1);
		type(planner, R.id.editTextFrom, "The Deep");
		click(planner, R.id.buttonGo);
		MapDisplayActivity map = next(planner);
		click(map, R.id.buttonMapStats);
		StatisticsActivity stats = next(map);

		Spanned time = (Spanned) ((TextView) stats.findViewById(R.id.statsValueTime)).getText();
		// The spans checked below fall on the characters of this text: "1" at 0 to 1, "hr" at 2 to
		// 4, "20" at 5 to 7 and "mins" at 8 to 12.
		assertEquals("1 hr 20 mins", time.toString());
		// Each row is span start, span end and size, in the order the spans come back: numbers at
		// 36 and units at 16.
		int[][] expected = {{0, 1, 36}, {2, 4, 16}, {5, 7, 36}, {8, 12, 16}};
		AbsoluteSizeSpan[] spans = time.getSpans(0, time.length(), AbsoluteSizeSpan.class);
		assertEquals(expected.length, spans.length);
		for (int i = 0; i < spans.length; i++) {
			assertEquals(expected[i][0], time.getSpanStart(spans[i]));
			assertEquals(expected[i][1], time.getSpanEnd(spans[i]));
			assertEquals(expected[i][2], spans[i].getSize());
			// getDip true means each size is in density-independent pixels, not raw pixels.
			assertTrue(spans[i].getDip());
		}
	}
}
