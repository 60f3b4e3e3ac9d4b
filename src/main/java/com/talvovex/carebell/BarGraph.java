/*
 * Draws a sensor activity bar graph that switches between an hourly day view, a seven-day week
 * view and a 29-day month view, each laid out on its own background layout. All column and axis
 * positions are fixed coordinates on a 575×344 reference image, scaled once on the first draw to
 * the background's real bounds. Callers fill the data arrays through the clear and set methods
 * when a GraphCallback asks for them, which happens whenever the type or the date changes. Swipes
 * move the graph date one period back or forward, and taps on a week column or a month week band
 * drill down to the day or week view for that date.
 */
package com.talvovex.carebell;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BarGraph extends RelativeLayout implements GestureDetector.OnGestureListener {
	/**
	 * Log tag used for draw and callback trace messages.
	 */
	private static final String TAG = "SensorGraph";
	/**
	 * End date of the shown range; the day view shows this date, and the week and month views end
	 * on it.
	 */
	private Date mDate = null;
	/**
	 * Ratio of the background's real width to IMAGE_WIDTH; zero means it has not been measured
	 * yet, and dispatchDraw only measures while it is zero.
	 */
	private float mScaleX =0;
	private float mScaleY =0;
	private static int IMAGE_WIDTH = 575;
	private static int IMAGE_HEIGHT = 344;
	/**
	 * Real pixel width of the background, used to keep the last x label from running past the
	 * right edge.
	 */
	private int mGraphWD =0;
	/**
	 * Reference y of the top of the value axis; a bar at the axis maximum reaches this height.
	 */
	private static int y1Cord_Pos = 60;
	/**
	 * Reference y of the baseline where every bar ends.
	 */
	private static int y2Cord_Pos = 265;
	/**
	 * Reference baseline for the x-axis label text.
	 */
	private static int yString_Pos = 320; 
	int day_x_position[][] = {			//[x좌표][1:라벨표시]
			{55 ,1},				{79,0},						{97,0},						{117,0},
			{136,0},					{156,0},					{178,1},						{201,0},
			{220,0},					{240,0},					{259,0},					{279,0},
			{300,1},					{322,0},					{341,0},					{361,0},
			{380,0},					{400,0},					{423,1},					{444,0},
			{463,0},					{483,0},					{502,0},					{521,0},
			{546,1},
	};
	/**
	 * Reference x of each of the seven week columns; the last column is the graph date itself.
	 */
	int week_x_position[] = { 55, 137, 219, 301, 383, 464, 546 };
	int month_x_position[][] = 	{			//[x좌표][1:라벨표시]
			{55,1} ,					{76,0},						{92,0},						{108,0},
			{124,0},					{141,0},					{157,0},					{178,1},
			{199,0},					{215,0},					{231,0},					{248,0},
			{264,0},					{280,0},					{300,1},					{321,0},
			{337,0},					{353,0},					{370,0},					{386,0},
			{402,0},					{424,1},					{444,0},					{460,0},
			{476,0},					{493,0},					{509,0},					{525,0},
			{546,1},
	};
	/**
	 * Hour labels drawn at the five day_x_position entries flagged 1, in table order.
	 */
	int day_x[] = { 0, 6, 12, 18, 24};
	/**
	 * Day-of-month labels for the seven week columns, filled by setGraphDateRange.
	 */
	int week_x[];
	/**
	 * Day-of-month labels for the five flagged month columns, seven days apart, filled by
	 * setGraphDateRange.
	 */
	int month_x[];
	/**
	 * Event count per hour of the day, indexed 0 to 23.
	 */
	int dailyData[];
	int weeklyData[];
	int monthlyData[];

	/**
	 * Swipe limits are in raw touch pixels, not reference units: a fling needs 80 px of horizontal
	 * travel, under 250 px of vertical drift and 150 px/s of horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;
	RelativeLayout	rDay;
	RelativeLayout	rWeek;
	RelativeLayout	rMonth;
	enum GRAPH_TYPE {
		GRAPH_DAY,
		GRAPH_WEEK,
		GRAPH_MONTH
	};
	GRAPH_TYPE mType = GRAPH_TYPE.GRAPH_DAY; 

	GestureDetector gestureScanner = null;
	
	/**
	 * Owner hooks: the on*Data methods ask the owner to refill the arrays for the current date and
	 * type, and the onTo* methods report a drill-down caused by a tap.
	 */
	public interface GraphCallback {
		public void onDailyData(BarGraph graph);
		public void onWeeklyData(BarGraph graph);
		public void onMonthlyData(BarGraph graph);
		public void onToDailyGraph();
		public void onToWeeklyGraph();
	};
	GraphCallback mCallback;
	
	public BarGraph(Context context) {
		super(context);
		initView(context, null);
		gestureScanner = new GestureDetector(this);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
		gestureScanner = new GestureDetector(this);
	}

	public BarGraph(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
		gestureScanner = new GestureDetector(this);
	}

	/**
	 * Arrays are allocated before setGraphDate because setGraphDateRange writes week_x and
	 * month_x, and the three layouts are looked up before setGraphType toggles their visibility.
	 * No callback exists yet at this point, so no data request is sent.
	 */
	private void initView(Context context, AttributeSet attrs) {
		View view = inflate(getContext(), R.layout.sensor_graph, null);
		addView(view);
		week_x = new int[7];
		month_x = new int[5];
		dailyData = new int[24];
		weeklyData = new int[7];
		monthlyData = new int[29];

		rDay = (RelativeLayout) findViewById(R.id.bar_graph_day);
		rWeek = (RelativeLayout) findViewById(R.id.bar_graph_week);
		rMonth = (RelativeLayout) findViewById(R.id.bar_graph_month);

		setGraphDate(Calendar.getInstance().getTime());
		setGraphType(mType);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.v(TAG, "On onDraw........................");
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(mScaleX == 0) {
			Drawable back = null;
			switch (mType) {
			case GRAPH_DAY:
				back = rDay.getBackground();
				break;
			case GRAPH_WEEK:
				back = rWeek.getBackground();
				break;
			case GRAPH_MONTH:
				back = rMonth.getBackground();
				break;
			}
			// Takes the bounds of whichever background is visible for the current type, so the
			// scale matches the layout actually on screen.
			int graph_height = back.getBounds().height();
			int graph_width = back.getBounds().width();
			mScaleX =  ((float)graph_width/(float)IMAGE_WIDTH);
			mScaleY =  ((float)graph_height/(float)IMAGE_HEIGHT);
			mGraphWD = graph_width;
		}
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL); 
        // Text size is 30 reference units scaled by the smaller axis ratio so labels keep their
        // shape when the view is stretched.
        paint.setTextSize(Math.min(mScaleX,mScaleY)*30);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        Log.v(TAG,"On dispatchDraw....."+mScaleX+":"+mScaleY);
        
		Resources res = getResources(); 
		Bitmap bar = ((BitmapDrawable)res.getDrawable(R.drawable.bar)).getBitmap();
        Rect sRec = new Rect(0,0,bar.getWidth()-1,bar.getHeight()-1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		String strNow = sdf.format(Calendar.getInstance().getTime()); 
		String strCur = sdf.format(this.mDate);
		// Zero only when the graph date falls on the current calendar day, which turns on the
		// highlighted marker column below.
		int isNowDay = strNow.compareTo(strCur);
        
        if(mType == GRAPH_TYPE.GRAPH_DAY) {
        	//Draw X-Label
        	int maxValue = 0;
        	for(int i=0; i< dailyData.length; i++) {
        		if(dailyData[i] > maxValue) maxValue= dailyData[i];
        	}
        	// Index j advances only on flagged entries, so the five hour labels land at table
        	// indices 0, 6, 12, 18 and 24.
        	for(int i=0, j=0; i< day_x_position.length; i++) {
        		if(day_x_position[i][1] == 1) {
        			String s = String.format("%d",day_x[j++]);
        			float sw = paint.measureText(s);
        			canvas.drawText(s, day_x_position[i][0]*mScaleX-sw/2, yString_Pos*mScaleY, paint);
        		}
        	}
        	// The axis top is 4 unless any hour exceeds 4, then 6. Rows are 205/4 = 51 or 205/6 =
        	// 34 reference px each, with integer division.
        	int cordInterval = 4;
        	String upLimit = "4";
        	String downLimit = "2";
        	if(maxValue > 4) { 
        		upLimit = "6";
        		downLimit = "3";
        		cordInterval = 6;
        	}
        	int interval = (y2Cord_Pos-y1Cord_Pos)/cordInterval;
        	canvas.drawText(upLimit, 10*mScaleX, y1Cord_Pos*mScaleY, paint);
        	canvas.drawText(downLimit, 10*mScaleX, (y1Cord_Pos+(y2Cord_Pos-y1Cord_Pos)/2)*mScaleY, paint);
        	if(isNowDay == 0) {
	        	String s = "지금";
	        	float sw = paint.measureText(s);
	    		Bitmap barIcon = ((BitmapDrawable)res.getDrawable(R.drawable.now_bar)).getBitmap();
		        Rect rect = new Rect(0,0,barIcon.getWidth()-1,barIcon.getHeight()-1);
	        	// The current hour indexes the 25-entry table. An hour from 0 to 23 always lands
	        	// on a column.
	        	int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	        	// The marker label sits at reference y 35, above the marker bitmap, which runs
	        	// from y 50 to the baseline and is 30 units wide.
	        	canvas.drawText(s, day_x_position[hour][0]*mScaleX-sw/2, 35*mScaleY, paint);
	        	canvas.drawBitmap(barIcon, rect, new Rect((int)((day_x_position[hour][0]-15)*mScaleX), (int)(50*mScaleY), (int)((day_x_position[hour][0]+15)*mScaleX), (int)(y2Cord_Pos*mScaleY)), paint);
        	}
	        for(int i=0; i<dailyData.length; i++) {
	        	if(dailyData[i] > 0) {
	        		int data = dailyData[i];
	        		// A bar's top is y1Cord_Pos plus the empty rows above it. For example, with a
	        		// count of 3 and a top of 4, it is 60 + (4 − 3) × 51 = 111, so the bar spans
	        		// 111 to 265 before scaling. Counts above 6 are drawn at 6.
	        		if(data > 6) data = 6;
					canvas.drawBitmap(bar, sRec, new Rect((int)((day_x_position[i][0]-10)*mScaleX), (int)((y1Cord_Pos + (cordInterval - data) * interval)*mScaleY), (int)((day_x_position[i][0]+10)*mScaleX), (int)(y2Cord_Pos*mScaleY)), paint);
	        	}
	        }
        }
        if(mType == GRAPH_TYPE.GRAPH_WEEK){
        	//Draw X-Label
        	int maxValue = 0;
        	for(int i=0; i< weeklyData.length; i++) {
        		if(weeklyData[i] > maxValue) maxValue= weeklyData[i];
        	}
        	for(int i=0; i< week_x_position.length; i++) {
        		String s;
        		float sw;
        		// Only the last week column shows the month, as month.day built from mDate, since
        		// that column is the graph date.
        		if(i == (week_x_position.length-1)) {
        			s = String.format("%d.%d",mDate.getMonth()+1, week_x[i]);
        			sw = paint.measureText(s);
        			float offset = week_x_position[i]*mScaleX-sw/2;
        			// A five-character label such as 12.31 is shifted left by the amount it
        			// overhangs mGraphWD so it ends flush with the graph's right edge.
        			if(s.length() == 5 && (offset + sw) > mGraphWD) {
        				offset -= (offset + sw) - mGraphWD;
        			}
        			canvas.drawText(s, offset, yString_Pos*mScaleY, paint);
        		}
        		else {
        			s = String.format("%d",week_x[i]);
        			sw = paint.measureText(s);
        			float offset = week_x_position[i]*mScaleX-sw/2;
        			if(s.length() == 5 && (offset + sw) > mGraphWD) {
        				offset -= (offset + sw) - mGraphWD;
        			}
        			canvas.drawText(s, offset, yString_Pos*mScaleY, paint);
        		}
        	}
        	
			if(isNowDay == 0) {
	        	String s = "오늘";
	        	float sw = paint.measureText(s);
	    		Bitmap barIcon = ((BitmapDrawable)res.getDrawable(R.drawable.now_bar)).getBitmap();
		        Rect rect = new Rect(0,0,barIcon.getWidth()-1,barIcon.getHeight()-1);
	        	canvas.drawText(s, week_x_position[week_x_position.length-1]*mScaleX-sw/2, 35*mScaleY, paint);
	        	canvas.drawBitmap(barIcon, rect, new Rect((int)((week_x_position[week_x_position.length-1]-15)*mScaleX), (int)(50*mScaleY), (int)((week_x_position[week_x_position.length-1]+15)*mScaleX), (int)(y2Cord_Pos*mScaleY)), paint);
        	}

	        // Week and month axes top out at 20, or at 40 if any value exceeds 20, giving rows of
	        // 205/20 = 10 or 205/40 = 5 reference px. A value of 15 on the 20 scale starts at 60 +
	        // 5 × 10 = 110.
	        int cordInterval = 20;
        	String upLimit = "20";
        	String downLimit = "10";
        	if(maxValue > 20) { 
        		upLimit = "40";
        		downLimit = "20";
        		cordInterval = 40;
        	}
        	int interval = (y2Cord_Pos-y1Cord_Pos)/cordInterval;
        	// The smaller size applies only to the two axis-limit labels drawn after this point;
        	// the x labels and the marker were already drawn at size 30.
        	paint.setTextSize(Math.min(mScaleX,mScaleY)*25);
        	canvas.drawText(upLimit, 5*mScaleX, y1Cord_Pos*mScaleY, paint);
        	canvas.drawText(downLimit, 5*mScaleX, (y1Cord_Pos+(y2Cord_Pos-y1Cord_Pos)/2)*mScaleY, paint);

        	for(int i=0; i< weeklyData.length; i++) {
	        	if(weeklyData[i] > 0) {
	        		int data = weeklyData[i];
	        		if(data > 40) data = 40;
					canvas.drawBitmap(bar, sRec, new Rect((int)((week_x_position[i]-10)*mScaleX), (int)((y1Cord_Pos + (cordInterval - data) * interval)*mScaleY), (int)((week_x_position[i]+10)*mScaleX), (int)(y2Cord_Pos*mScaleY)), paint);
	        	}
	        }
        }
	
        if(mType == GRAPH_TYPE.GRAPH_MONTH) {
        	//Draw X-Label
        	int maxValue = 0;
        	for(int i=0; i< monthlyData.length; i++) {
        		if(monthlyData[i] > maxValue) maxValue= monthlyData[i];
        	}
        	// The five flagged month columns at indices 0, 7, 14, 21 and 28 take month_x in order;
        	// the last one, index 28, is the graph date and gets the month prefix.
        	for(int i=0, j=0; i< month_x_position.length; i++) {
        		if(month_x_position[i][1] == 1) {
            		String s;
            		float sw;
            		if(i == (month_x_position.length-1)) {
            			s = String.format("%d.%d",mDate.getMonth()+1, month_x[j++]);
            			sw = paint.measureText(s);
            			float offset = month_x_position[i][0]*mScaleX-sw/2;
            			if(s.length() == 5 && (offset + sw) > mGraphWD) {
            				offset -= (offset + sw) - mGraphWD;
            			}
            			canvas.drawText(s, offset, yString_Pos*mScaleY, paint);
            		}
            		else {
            			s = String.format("%d",month_x[j++]);
            			sw = paint.measureText(s);
            			float offset = month_x_position[i][0]*mScaleX-sw/2;
            			if(s.length() == 5 && (offset + sw) > mGraphWD) {
            				offset -= (offset + sw) - mGraphWD;
            			}
            			canvas.drawText(s, offset, yString_Pos*mScaleY, paint);
            		}
        		}
        	}
			if(isNowDay == 0) {
	        	String s = "오늘";
	        	float sw = paint.measureText(s);
	    		Bitmap barIcon = ((BitmapDrawable)res.getDrawable(R.drawable.now_bar)).getBitmap();
		        Rect rect = new Rect(0,0,barIcon.getWidth()-1,barIcon.getHeight()-1);
	        	canvas.drawText(s, month_x_position[month_x_position.length-1][0]*mScaleX-sw/2, 35*mScaleY, paint);
	        	canvas.drawBitmap(barIcon, rect, new Rect((int)((month_x_position[month_x_position.length-1][0]-15)*mScaleX), (int)(50*mScaleY), (int)((month_x_position[month_x_position.length-1][0]+15)*mScaleX), (int)(y2Cord_Pos*mScaleY)), paint);
        	}

	        int cordInterval = 20;
        	String upLimit = "20";
        	String downLimit = "10";
        	if(maxValue > 20) { 
        		upLimit = "40";
        		downLimit = "20";
        		cordInterval = 40;
        	}
        	int interval = (y2Cord_Pos-y1Cord_Pos)/cordInterval;
        	paint.setTextSize(Math.min(mScaleX,mScaleY)*25);
        	canvas.drawText(upLimit, 5*mScaleX, y1Cord_Pos*mScaleY, paint);
        	canvas.drawText(downLimit, 5*mScaleX, (y1Cord_Pos+(y2Cord_Pos-y1Cord_Pos)/2)*mScaleY, paint);

        	for(int i=0; i< monthlyData.length; i++) {
	        	if(monthlyData[i] > 0) {
	        		int data = monthlyData[i];
	        		if(data > 40) data = 40;
					canvas.drawBitmap(bar, sRec, new Rect((int)((month_x_position[i][0]-10)*mScaleX), (int)((y1Cord_Pos + (cordInterval - data) * interval)*mScaleY), (int)((month_x_position[i][0]+10)*mScaleX), (int)(y2Cord_Pos*mScaleY)), paint);
	        	}
	        }

        }
	}
	
	public void setCallback(GraphCallback callback) {
		mCallback = callback;
	}

	/**
	 * Clearing the arrays before refilling matters most for dailyData, because setDailyData adds
	 * to the existing counts.
	 */
	public void clearDailyData() {
		for(int i=0; i<dailyData.length; i++) {
			dailyData[i] = 0;
		}
	}
	
	public void clearWeeklyData() {
		for(int i=0; i<weeklyData.length; i++) {
			weeklyData[i] = 0;
		}
	}

	public void clearMonthlyData() {
		for(int i=0; i<monthlyData.length; i++) {
			monthlyData[i] = 0;
		}
	}

	/**
	 * Each call counts one event in the given hour, so the caller reports events one at a time;
	 * hours of 24 or more are ignored.
	 */
	public void setDailyData(int hour) {
		Log.v(TAG, "setDailyData to : " + hour);
		if(hour<=(dailyData.length-1))
			dailyData[hour]++;
	}

	/**
	 * Stores a value for one week column, where 0 is six days before the graph date and 6 is the
	 * graph date.
	 */
	public void setWeeklyData(int day, int data) {
		if(day<=(weeklyData.length-1))
			weeklyData[day] = data;
	}

	/**
	 * Stores a value for one month column, where 0 is 28 days before the graph date and 28 is the
	 * graph date.
	 */
	public void setMonthlyData(int day, int data) {
		if(day<=(monthlyData.length-1))
			monthlyData[day] = data;
	}

	public Date getGraphDate() {
		return mDate;
	}

	/**
	 * Sets the end date directly, with no clamp to today, recomputes the labels and sends no
	 * callback.
	 */
	public void setGraphDate(Date d) {
		mDate = d;
		setGraphDateRange();
	}
	
	/**
	 * Moves the graph date by interval periods: one day, six days or 28 days for the day, week and
	 * month views. A result later than today is replaced by the current time. The yyyy-MM-dd
	 * strings compare in date order because every field has fixed width. The owner is then asked
	 * for fresh data.
	 */
	public void setGraphDate( int interval) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strNow = sdf.format(Calendar.getInstance().getTime()); 
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		switch (mType){
		case GRAPH_DAY:
			cal.add(Calendar.DATE, interval);
			if(sdf.format(cal.getTime()).compareTo(strNow) > 0) {
				mDate = Calendar.getInstance().getTime();
			}
			else {
				mDate = cal.getTime();
			}
	    	setGraphDateRange();
			if( mCallback != null )
				mCallback.onDailyData(this);
			break;
		case GRAPH_WEEK:
			cal.add(Calendar.DATE, interval*6);
			if(sdf.format(cal.getTime()).compareTo(strNow) > 0) {
				mDate = Calendar.getInstance().getTime();
			}
			else {
				mDate = cal.getTime();
			}
	    	setGraphDateRange();
			if( mCallback != null )
				mCallback.onWeeklyData(this);
			break;
		case GRAPH_MONTH:
			cal.add(Calendar.DATE, interval*28);
			if(sdf.format(cal.getTime()).compareTo(strNow) > 0) {
				mDate = Calendar.getInstance().getTime();
			}
			else {
				mDate = cal.getTime();
			}
	    	setGraphDateRange();
			if( mCallback != null )
				mCallback.onMonthlyData(this);
			break;
		}
		
	}

	/**
	 * Fills the x labels backwards from mDate. For the week view, the labels are the days of month
	 * from mDate−6 to mDate. For the month view, they are the days at −28, −21, −14, −7 and 0, so
	 * a graph date of the 30th gives 2, 9, 16, 23 and 30. The day view has fixed hour labels and
	 * needs nothing here.
	 */
	private void setGraphDateRange() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		switch (mType){
		case GRAPH_DAY:
			break;
		case GRAPH_WEEK:
			cal.add(Calendar.DATE, -6);
			for(int i=0; i< week_x.length; i++) {
				week_x[i] = cal.get(Calendar.DATE);
				cal.add(Calendar.DATE, 1);
			}
			break;
		case GRAPH_MONTH:
			cal.add(Calendar.DATE, -28);
			for(int i=0; i< month_x.length; i++) {
				month_x[i] = cal.get(Calendar.DATE);
				cal.add(Calendar.DATE, 7);
			}
			break;
		}
	}
	
	public GRAPH_TYPE getGraphType() {
		return mType;
	}
	
	/**
	 * Converts the touch point to reference coordinates, then tests hit zones. In the week view,
	 * each column owns a window from 40 units left to 40 units right of its x, and the match moves
	 * mDate back (6 − i) days and switches to the day view. In the month view, the four bands lie
	 * between flagged columns. For example, a reference x of 250 lies in band 1 (178–300), which
	 * moves mDate back 14 days and switches to the week view. Returns false when nothing matched
	 * or the view is already the day view.
	 */
	public boolean changeType(int x, int y) {
		// Uses the scale from the first draw; before then mScaleX is zero and the division yields
		// infinity.
		int x_s = (int)(x/mScaleX);
		int y_s = (int)(y/mScaleY);
        Log.d("* Tab Pos", String.format("T:(%d,:%d) -> S:(%d,%d)", x, y, x_s, y_s));
        if(mType == GRAPH_TYPE.GRAPH_WEEK) {
        	for(int i=0; i<week_x_position.length; i++) {
        		int x_start = week_x_position[i]-40;
        		int x_end = week_x_position[i]+40;
        		if( (x_start < x_s) && (x_s < x_end)) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(mDate);
					cal.add(Calendar.DATE, -((week_x_position.length-1)-i));
					mDate = cal.getTime();
        			setGraphType(GRAPH_TYPE.GRAPH_DAY);
        			return true;
        		}
        	}
        }
        else if(mType == GRAPH_TYPE.GRAPH_MONTH) {
        	for(int i=0; i<4; i++ ) {
        		int x_start = month_x_position[i*7][0];
        		int x_end = month_x_position[(i+1)*7][0];
        		Log.d("* Week RangeX", String.format("[%d]: %d-%d", i, x_start, x_end));
        		if( (x_start < x_s) && (x_s < x_end)) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(mDate);
					cal.add(Calendar.DATE, -(3-i)*7);
					mDate = cal.getTime();
        			setGraphType(GRAPH_TYPE.GRAPH_WEEK);
        			return true;
        		}
        	}
        }
        return false;
	}
	
	/**
	 * Shows only the layout for the type, recomputes labels and asks the owner for matching data.
	 * Any type other than week or month falls into the day case, which resets mType to GRAPH_DAY.
	 */
	public void setGraphType(GRAPH_TYPE type) {
		mType = type;
		switch (mType){
		case GRAPH_WEEK:
			rDay.setVisibility(View.GONE);
			rWeek.setVisibility(View.VISIBLE);
			rMonth.setVisibility(View.GONE);
	    	setGraphDateRange();
			if( mCallback != null )
				mCallback.onWeeklyData(this);
			break;
		case GRAPH_MONTH:
			rDay.setVisibility(View.GONE);
			rWeek.setVisibility(View.GONE);
			rMonth.setVisibility(View.VISIBLE);
	    	setGraphDateRange();
			if( mCallback != null )
				mCallback.onMonthlyData(this);
			break;
		default:
			rDay.setVisibility(View.VISIBLE);
			rWeek.setVisibility(View.GONE);
			rMonth.setVisibility(View.GONE);
			mType = GRAPH_TYPE.GRAPH_DAY;
			if( mCallback != null ){
				Log.v(TAG, "Callback is OK");
				mCallback.onDailyData(this);
			}
			else
				Log.v(TAG, "Callback is null");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){    
		// All touches go to the gesture detector, whose listener methods below decide the view's
		// behaviour.
		return gestureScanner.onTouchEvent(event);    
	}      

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {   
            // A fling that drifts vertically by more than SWIPE_MAX_OFF_PATH is treated as not
            // horizontal and ignored.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)    
                return false;    
  
	       // A finger moving left advances one period toward today, and a finger moving right goes
	       // back one period. The view is redrawn after the callback has had a chance to refill
	       // the data.
	       if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    			setGraphDate(1);
			    	invalidate();
			}else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {     
		    		setGraphDate(-1);
			    	invalidate();
		    }
		}catch (Exception e) {
			Log.d("* Fling Exception", e.getMessage());
		}

		// The fling is reported as handled even when it was rejected or threw.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture at the down event, so the detector keeps receiving the
		// later events that make up flings and taps.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The callback runs only when the tap changed the view, and it reports the new type, day
		// or week, after changeType has already switched it.
		if(changeType((int)e.getX(),(int)e.getY()) && mCallback != null) {
			if(mType == GRAPH_TYPE.GRAPH_DAY)
				mCallback.onToDailyGraph();
			else if(mType == GRAPH_TYPE.GRAPH_WEEK)
				mCallback.onToWeeklyGraph();
		}
		return true;
	}

}
