/*
 * Shows detection statistics for one sensor, chosen by the "address" extra and looked up through
 * the application's SensorService. BarGraph drives the data: when it needs a day, week or month
 * view it calls back onDailyData, onWeeklyData or onMonthlyData. Each of these counts SENSOR_LOG
 * rows in state DB_STATE_DETECTED for this sensor on given yyyyMMdd dates, passes the counts to
 * the graph and rewrites the text line. The three buttons switch the graph type and highlight
 * themselves. onToWeeklyGraph and onToDailyGraph let the graph update that highlight when it
 * changes view on its own.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StatisticsActivity extends Activity implements BarGraph.GraphCallback {
    private static final String TAG = "Statistics";
    /**
     * Only rows in this state count as detections in each query below.
     */
    public static final int DB_STATE_DETECTED = 2;// SENSOR_LOG state of a detection
    protected SensorApplication app;
    private Sensor mSensor;
    BarGraph mGraph;
    Button mDayButton;
    Button mWeekButton;
    Button mMonthButton;
    TextView mStatisticsText;
    private SensorService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_statistics);

        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) (r.width() * 0.9f);

        String address = getIntent().getStringExtra("address");

        app = (SensorApplication) getApplication();
        // The service must already be running and must know a sensor with this address, because
        // every graph callback uses the sensor found here.
        mService = app.getService();

        mSensor = mService.findSensor(address);

        mStatisticsText = (TextView) findViewById(R.id.statistics_text);

        ((ImageButton)findViewById(R.id.xclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The sensor and the text view are assigned above, before the graph gets its callback, so
        // both are ready whenever the graph calls back. The graph opens on today in day mode, with
        // the day button in its normal look and the other two dimmed.
        mGraph = (BarGraph)findViewById(R.id.sensor_graph);
        mGraph.setCallback(this);
        mGraph.setGraphDate(Calendar.getInstance().getTime());
        mGraph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_DAY);
        mDayButton = (Button)findViewById(R.id.btn_day);
        mWeekButton = (Button)findViewById(R.id.btn_week);
        mMonthButton = (Button)findViewById(R.id.btn_month);
        mWeekButton.setBackgroundResource(R.drawable.dialog_btn_down);
        mMonthButton.setBackgroundResource(R.drawable.dialog_btn_down);

        mDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGraph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_DAY);
                mDayButton.setBackgroundResource(R.drawable.dialog_btn);
                mWeekButton.setBackgroundResource(R.drawable.dialog_btn_down);
                mMonthButton.setBackgroundResource(R.drawable.dialog_btn_down);
            }
        });

        mWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGraph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_WEEK);
                mDayButton.setBackgroundResource(R.drawable.dialog_btn_down);
                mWeekButton.setBackgroundResource(R.drawable.dialog_btn);
                mMonthButton.setBackgroundResource(R.drawable.dialog_btn_down);
            }
        });

        mMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGraph.setGraphType(BarGraph.GRAPH_TYPE.GRAPH_MONTH);
                mDayButton.setBackgroundResource(R.drawable.dialog_btn_down);
                mWeekButton.setBackgroundResource(R.drawable.dialog_btn_down);
                mMonthButton.setBackgroundResource(R.drawable.dialog_btn);
            }
        });
    }

    @Override
    public void onDailyData(BarGraph graph) {
        int count = 0;
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        graph.clearDailyData();
        Date date = mGraph.getGraphDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // Dates are stored as yyyyMMdd text, so matching the formatted string selects exactly one
        // day.
        String curDate = dateFormat.format(date);
        int value;
        Date time = null;
        // The address and date are bound as arguments; only the fixed state constant is joined
        // into the SQL text.
        Cursor cursor = db.rawQuery("SELECT * FROM SENSOR_LOG WHERE address=? and date=? and state=" + DB_STATE_DETECTED,
                new String[]{String.valueOf(mSensor.getAddress()), curDate});
        count = cursor.getCount();

        if (count > 0) {
            cursor.moveToFirst();
            try {
                time = timeFormat.parse((cursor.getString(cursor.getColumnIndex("time"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(time);
            value = calendar.get(Calendar.HOUR_OF_DAY);
            graph.setDailyData(value);
            while (cursor.moveToNext()) {
                try {
                    date = timeFormat.parse((cursor.getString(cursor.getColumnIndex("time"))));
                    calendar.setTime(date);
                    value = calendar.get(Calendar.HOUR_OF_DAY);
                    graph.setDailyData(value);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        cursor.close();

        // The label reads getGraphDate again because date was overwritten by parsed times. The
        // count covers every matching row, including any whose time failed to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("MM월 dd일");
        mStatisticsText.setText(String.format("%s 전체 검출 횟수: %d", sdf.format(mGraph.getGraphDate()), count));
    }

    @Override
    public void onWeeklyData(BarGraph graph) {
        int cnt = 0;
        int count = 0;
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        graph.clearWeeklyData();
        Date date = mGraph.getGraphDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        calendar.add(Calendar.DATE, -6);
        for (int i=0; i<7; i++) {
            String curDate = dateFormat.format(calendar.getTime());
            Cursor cursor = db.rawQuery("SELECT * FROM SENSOR_LOG WHERE address=? and date=? and state=" + DB_STATE_DETECTED,
                    new String[]{String.valueOf(mSensor.getAddress()), curDate});
            cnt = cursor.getCount();
            graph.setWeeklyData(i, cnt);
            calendar.add(Calendar.DATE, 1);
            cursor.close();
            count += cnt;
        }

        mStatisticsText.setText(String.format("주 평균 검출 횟수: %.2f", ((float)count)/7.0f));
    }

    @Override
    public void onMonthlyData(BarGraph graph) {
        int cnt = 0;
        int count = 0;
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        graph.clearMonthlyData();
        Date date = mGraph.getGraphDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        calendar.add(Calendar.DATE, -28);
        for (int i=0; i<29; i++) {
            String curDate = dateFormat.format(calendar.getTime());
            Cursor cursor = db.rawQuery("SELECT * FROM SENSOR_LOG WHERE address=? and date=? and state=" + DB_STATE_DETECTED,
                    new String[]{String.valueOf(mSensor.getAddress()), curDate});
            cnt = cursor.getCount();
            graph.setMonthlyData(i, cnt);
            calendar.add(Calendar.DATE, 1);
            cursor.close();
            count += cnt;
        }

        mStatisticsText.setText(String.format("월 평균 검출 횟수: %.2f", ((float)count)/29.0f));
    }

    @Override
    public void onToWeeklyGraph() {
        mWeekButton.setBackgroundResource(R.drawable.dialog_btn);
        mMonthButton.setBackgroundResource(R.drawable.dialog_btn_down);
    }

    @Override
    public void onToDailyGraph() {
        mDayButton.setBackgroundResource(R.drawable.dialog_btn);
        mWeekButton.setBackgroundResource(R.drawable.dialog_btn_down);
    }
}
