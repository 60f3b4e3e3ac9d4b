/*
 * Each test starts from a graph that has been measured, laid out and drawn once. Its callback
 * stores the latest data request in asked, as the request type plus a yyyyMMdd date. Assertions
 * compare asked with dates built by day() from the same now.
 */
package com.talvovex.carebell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BarGraphTest {
	/**
	 * The L keeps day arithmetic in long: 40 * DAY is about 3.46 billion ms, past the int range.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	private final long now = new Date().getTime();
	private BarGraph graph;
	private String asked;

	@Before
	public void drawAGraph() {
		graph = new BarGraph(RuntimeEnvironment.getApplication());
		graph.setCallback(new BarGraph.GraphCallback() {
			public void onDailyData(BarGraph g) { asked = "day " + format.format(g.getGraphDate()); }
			public void onWeeklyData(BarGraph g) { asked = "week " + format.format(g.getGraphDate()); }
			public void onMonthlyData(BarGraph g) { asked = "month " + format.format(g.getGraphDate()); }
			public void onToDailyGraph() { }
			public void onToWeeklyGraph() { }
		});
		graph.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		graph.layout(0, 0, graph.getMeasuredWidth(), graph.getMeasuredHeight());
		// Bitmap.createBitmap rejects a zero width or height, so this relies on the unspecified
		// measure giving the graph a nonzero size.
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private String day(long daysAgo) {
		return format.format(new Date(now - daysAgo * DAY));
	}

	@Test
	public void stepsMoveOneSixOrTwentyEightDaysButNeverPastToday() {
		// Trace: start 40 days back. One day forward gives 39, one week back gives 45, and one
		// month forward gives 17. Another month forward would reach 11 days ahead, so it stops at
		// today.
		graph.setGraphDate(new Date(now - 40 * DAY));
		graph.setGraphDate(1);
		assertEquals("day " + day(39), asked);
		graph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_WEEK);
		graph.setGraphDate(-1);
		assertEquals("week " + day(45), asked);
		assertEquals(Integer.parseInt(day(51).substring(6)), graph.week_x[0]);
		graph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_MONTH);
		graph.setGraphDate(1);
		assertEquals("month " + day(17), asked);
		graph.setGraphDate(1);
		assertEquals("month " + day(0), asked);
	}

	@Test
	public void tapsZoomFromMonthToItsWeekAndFromWeekToItsDay() {
		// Tap positions are written in a 575-wide design space and scaled to the width of the day
		// bitmap.
		float scale = graph.rDay.getWidth() / 575f;
		graph.setGraphDate(new Date(now - 3 * DAY));
		graph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_MONTH);
		assertTrue(graph.changeType((int) (250 * scale), 100));
		assertEquals(BarGraph.GRAPH_TYPE.GRAPH_WEEK, graph.getGraphType());
		assertEquals("week " + day(3 + 14), asked);
		assertTrue(graph.changeType((int) (graph.week_x_position[2] * scale), 100));
		assertEquals("day " + day(3 + 14 + 4), asked);
		assertFalse(graph.changeType((int) (graph.week_x_position[2] * scale), 100));
		assertEquals(BarGraph.GRAPH_TYPE.GRAPH_DAY, graph.getGraphType());
	}
}
