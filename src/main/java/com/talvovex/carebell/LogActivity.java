/*
 * Lists every row of the sensor_log table as a name, a state label and a time, beneath a one-row
 * header list that uses the same row layout. showActivity, called from onCreate, reads all rows
 * into maps that SimpleAdapter binds to the row views by key. The list is then scrolled to its
 * final entry.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LogActivity extends Activity
{
    protected SensorApplication app;

    /**
     * One map per log row, keyed by name, state and time to match the adapters' from arrays.
     */
    ArrayList<HashMap<String, String>> mylist;
    ArrayList<HashMap<String, String>> mylist_title;
    HashMap<String, String> map_title;
    HashMap<String, String> map_row;


    ListAdapter adapter;
    ListAdapter adapter_title;
    ListView list;
    ListView list_head;

    private SensorService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        list_head = (ListView)findViewById(R.id.listHead);
        list = (ListView)findViewById(R.id.listLogView);

        app = (SensorApplication)getApplication();
        mService = app.getService();

        showActivity();
    }

    /**
     * Builds both lists from scratch, so calling it again reloads the whole table.
     */
    public void showActivity()
    {
        mylist = new ArrayList<HashMap<String, String>>();
        mylist_title = new ArrayList<HashMap<String, String>>();

        map_title = new HashMap<String, String>();
        map_title.put("name", "이름");
        map_title.put("state", " 상태");
        map_title.put("time", " 시간");
        mylist_title.add(map_title);
        try
        {
            // The header reuses R.layout.log_row, so its titles fill the same three views as the
            // data rows.
            adapter_title = new SimpleAdapter(
                    LogActivity.this,
                    mylist_title,
                    R.layout.log_row,
                    new String[] { "name", "state", "time" },
                    new int[] { R.id.name, R.id.state, R.id.time}
            );

            list_head.setAdapter(adapter_title);
        }
        catch(Exception err)
        {
        }

        SQLiteDatabase db = app.getDB().getReadableDatabase();
        // No selection, grouping or ordering: all columns and rows come back in the order SQLite
        // returns them. SQLite table names ignore case, so this is the same SENSOR_LOG table
        // InfoActivity queries.
        Cursor cursor = db.query("sensor_log", null, null, null, null, null, null);

        while(cursor.moveToNext())
        {
            // A fresh map per row is needed; reusing one map would make every list entry show the
            // last row's values.
            map_row = new HashMap<String, String>();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String time = cursor.getString(cursor.getColumnIndex("time"));

            map_row.put("name" , name);

            String sstate = "알수없음";

            // The four Sensor.DB_STATE_* codes get labels; any other value shows the unknown label.
            switch (state) {
                case Sensor.DB_STATE_DISCONNECTED:
                    sstate = "연결끊김";
                    break;

                case Sensor.DB_STATE_CONNECTED:
                    sstate = "연결됨";
                    break;

                case Sensor.DB_STATE_DETECTED:
                    sstate = "감지됨";
                    break;

                case Sensor.DB_STATE_DETECT_STARTED:
                    sstate = "감지시작";
                    break;

                default:
                    break;
            }

            map_row.put("state" , sstate);
            map_row.put("time" , time);
            mylist.add(map_row);
        }
        cursor.close();

        try
        {
            adapter = new SimpleAdapter(
                    LogActivity.this,
                    mylist,
                    R.layout.log_row,
                    new String[] { "name", "state", "time" },
                    new int[] { R.id.name, R.id.state, R.id.time}
            );

            list.setAdapter(adapter);
        }
        catch(Exception err)
        {
        }

        // Selects the last index, e.g. 4 for five rows, so the list opens scrolled to the last row
        // read.
        list.setSelection(list.getAdapter().getCount() - 1);
    }
}
