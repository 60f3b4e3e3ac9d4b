/*
 * Presents the app's settings screen. The activity hosts a preference fragment built from
 * R.xml.setting and, for its whole life, binds to SensorService, keeping the bound instance in a
 * static field. The fragment ties the restart, finish and alarm-setting entries to child
 * activities started for a result. onActivityResult either turns an OK from restart or finish into
 * a result code for this activity's caller and closes it, or stores the returned alarm JSON and
 * rebuilds that entry's summary. The tutorial checkbox mirrors a static flag in SensorApplication
 * and writes each change through its database helper. The fragment's listeners build intents from
 * the static mContext, which onCreate assigns.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talvovex.carebell.tch.MDEBUG;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity {
    public static final String TAG = "Setting";
    /**
     * Static so the nested fragment can reach it. It is set when the binding connects and reset to
     * null on disconnect, so it stays null until the first onServiceConnected.
     */
    private static SensorService mService;
    /**
     * Request codes passed to startActivityForResult and matched in PrefsFragment.onActivityResult
     * to tell which child activity answered.
     */
    private static final int REQUEST_RESTART_APP = 1;
    private static final int REQUEST_SMS_NUMBER = 2;
    private static final int REQUEST_ALARM_SETTING = 3;
    private static final int REQUEST_FINISH_APP = 4;
    /**
     * Application context shared with PrefsFragment, whose click listeners build their intents
     * from it.
     */
    public static Context mContext;
    protected SensorApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, otherwise the framework
        // throws, so this call comes ahead of the fragment transaction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Apply default values from the XML resource
        PreferenceManager.setDefaultValues(this, R.xml.setting, false);

        // The fragment replaces the content root, so the preference list fills the window. The
        // commit is scheduled rather than run at once, so the fragment is created after this
        // method returns.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefsFragment())
                .commit();

        Intent intent = new Intent(this, SensorService.class);

        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
        // mServiceConnection, so mService can still be null while the screen first shows.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mContext = getApplicationContext();
        app = (SensorApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so SensorApplication is told of every resume and
        // pause of this screen.
        app.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate. Skipping it would leak the connection once the
        // activity is destroyed.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast assumes the service runs in this process and hands back its LocalBinder.
            SensorService.LocalBinder binder = (SensorService.LocalBinder) iBinder;
            mService = binder.getService();

            Log.d(TAG, "onServiceConnected mService= " + mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * Builds the preference list and handles every click and child-activity result for the screen.
     * Being static, it reaches the activity only through getActivity() and the static mContext.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements SettingTitle.TitleCallback {
        SettingTitle titleBar;
        CheckBoxPreference mCkService;
        ImageButton home;
        private static final int PERMISSION_REQUEST_SMS_SEND = 1;
        /**
         * Index values stored as ints in the alarm JSON: howto uses 0–3, howlong 0–2 and howoften
         * 0–4. setAlarmSummary maps each index to a label.
         */
        private static final int SOUND_ONLY = 0;
        private static final int SOUND_VIBRATION = 1;
        private static final int VIBRATION_ONLY = 2;
        private static final int NO_SOUND = 3;
        private static final int THIRTY_SENCOND = 0;
        private static final int ONE_MINUTE = 1;
        private static final int THREE_MINUTE = 2;
        private static final int ONE_TIME = 0;
        private static final int FIVE_MINUTES = 1;
        private static final int TEN_MINUTES = 2;
        private static final int TWENTY_MINUTES = 3;
        private static final int THIRTY_MINUTES = 4;
        RingtonePreference rtpAlarmSound;
        CheckBoxPreference cbpTutorial;
        Preference alarmSetting;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The framework returns the view holding the list; its padding is removed and a
            // background is drawn behind it. The null check skips this when no view comes back.
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                ListView lv = (ListView) v.findViewById(android.R.id.list);
                lv.setPadding(0, 0, 0, 0);
                lv.setBackgroundResource(R.drawable.setup_bg2);
            }
            return v;
        }

        /**
         * Schedules IntroActivity to launch nDelay milliseconds from now with a non-waking RTC
         * alarm, then ends the whole process with exit status 2. The system holds the alarm, so it
         * still fires after the process dies; an nDelay of 0 fires at once.
         */
        private void restartApp(int nDelay) {
            Intent intent = new Intent(mContext, IntroActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + nDelay, pendingIntent);
            System.exit(2);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Each case answers one request code. A result other than RESULT_OK, such as the user
            // backing out, leaves the stored settings and this activity as they were.
            switch (requestCode) {
                case REQUEST_RESTART_APP:
                    if (resultCode == Activity.RESULT_OK) {
                        // The starting activity receives RESULT_APP_RESTART after a restart is
                        // confirmed and RESULT_APP_FINISH after a finish is confirmed.
                        getActivity().setResult(IntentConstants.RESULT_APP_RESTART, null);
                        // Finishing hands the code set above to whatever started SettingsActivity
                        // for a result.
                        getActivity().finish();
                    }

                    break;
                case REQUEST_SMS_NUMBER:
                    break;
                case REQUEST_ALARM_SETTING: {
                    if (resultCode == Activity.RESULT_OK) {
                        // The alarm screen returns the setting as a JSON string under the same
                        // extra name that was used to launch it.
                        String result_data = data.getStringExtra("alarm_setting");
                        Log.d(TAG, "result data: " + result_data);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.putString(alarmSetting.getKey(), result_data);
                        // commit writes synchronously, so the stored value is already saved when
                        // the summary is rebuilt and when the next click reads it back.
                        editor.commit();
                        setAlarmSummary(result_data);
                    }
                }
                break;
                case REQUEST_FINISH_APP:
                    if (resultCode == Activity.RESULT_OK) {
                        getActivity().setResult(IntentConstants.RESULT_APP_FINISH, null);
                        getActivity().finish();
                    }
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }


        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each key looked up below must exist in R.xml.setting with the matching preference
            // type; a missing key makes findPreference return null and the following call throws.
            addPreferencesFromResource(R.xml.setting);
            titleBar = (SettingTitle) findPreference("KEY_SETTING_TITLE");
            titleBar.setTitleCallback(this);
            rtpAlarmSound = (RingtonePreference) findPreference("KEY_RINGTONE_ALARM");
            cbpTutorial = (CheckBoxPreference) findPreference("KEY_TUTORIAL_ST");

            // The checkbox starts from the in-memory flag, not from its own stored preference
            // value.
            cbpTutorial.setChecked(SensorApplication.mIsSkipTutorial);
            cbpTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    MDEBUG.debug("onPreferenceClick!!!!!!!!");
                    // Flips the shared flag first, then forces the box to match it and saves it,
                    // so the flag, the checkbox and the database agree after each click. Returning
                    // false leaves the click unconsumed for the framework's default handling.
                    SensorApplication.mIsSkipTutorial = !SensorApplication.mIsSkipTutorial;
                    cbpTutorial.setChecked(SensorApplication.mIsSkipTutorial);
                    SensorApplication.mDB.mUpdateTutorialSkip(SensorApplication.mIsSkipTutorial);

                    return false;
                }
            });

            final Preference restartApp = findPreference("KEY_RESTART_APP");
            final Preference finishApp = findPreference("KEY_FINISH_APP");
            alarmSetting = findPreference("KEY_ALARM_SETTING");

            // Restart and finish only open confirmation screens; the actual work happens in
            // onActivityResult when those screens return RESULT_OK.
            restartApp.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Intent restartActivity = new Intent(mContext, RestartActivity.class);
                            startActivityForResult(restartActivity, REQUEST_RESTART_APP);
                            return true;
                        }
                    });

            finishApp.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {

                            Intent finishActivity = new Intent(mContext, FinishActivity.class);
                            startActivityForResult(finishActivity, REQUEST_FINISH_APP);

                            return true;
                        }
                    });

            alarmSetting.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {

                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // Passes the currently stored JSON, or "0" when nothing is stored yet,
                            // so the alarm screen can start from the current choice.
                            String setting = pref.getString(alarmSetting.getKey(), "0");
                            Intent alarmActivity = new Intent(mContext, AlarmActivity.class);
                            alarmActivity.putExtra("alarm_setting", setting);
                            startActivityForResult(alarmActivity, REQUEST_ALARM_SETTING);
                            return true;
                        }
                    });

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == PERMISSION_REQUEST_SMS_SEND) {
                int i = grantResults[0];

            }
        }

        private void onServiceClick() {
            if (mCkService.isChecked()) {
                mCkService.setSummary(R.string.service_on_summary);
            } else {
                mCkService.setSummary(R.string.service_off_summary);
            }
        }

        /**
         * Builds a comma-separated summary from the three indices. For example,
         * {"howto":1,"howlong":2,"howoften":3} gives "소리+진동, 3분 동안, 20분 마다" (sound and vibration,
         * for 3 minutes, every 20 minutes).
         */
        private void setAlarmSummary(String value) {
            int howto = 0, howlong = 0, howoften = 0;
            String summary = "";
            // If parsing fails or a key is missing, the fields already read keep their values and
            // the rest stay 0, so each missing part shows the first option of its group.
            try {
                JSONObject alarm_setting = new JSONObject(value);
                howto = alarm_setting.getInt("howto");
                howlong = alarm_setting.getInt("howlong");
                howoften = alarm_setting.getInt("howoften");
                Log.d(TAG, "Alaram Setting : How to " + alarm_setting.getInt("howto") + "How Long:" + alarm_setting.getInt("howlong") + "Whenever:" + alarm_setting.getInt("howoften"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An index outside a switch's cases adds nothing to that part of the summary.
            switch (howto) {
                case SOUND_ONLY:
                    summary += "소리,";
                    break;
                case SOUND_VIBRATION:
                    summary += "소리+진동,";
                    break;
                case VIBRATION_ONLY:
                    summary += "진동,";
                    break;
                case NO_SOUND:
                    summary += "무음,";
                    break;
            }

            switch (howlong) {
                case THIRTY_SENCOND:
                    summary += " 30초 동안,";
                    break;
                case ONE_MINUTE:
                    summary += " 1분 동안,";
                    break;
                case THREE_MINUTE:
                    summary += " 3분 동안,";
                    break;
            }

            switch (howoften) {
                case ONE_TIME:
                    summary += " 한번만";
                    break;
                case FIVE_MINUTES:
                    summary += " 5분 마다";
                    break;
                case TEN_MINUTES:
                    summary += " 10분 마다";
                    break;
                case TWENTY_MINUTES:
                    summary += " 20분 마다";
                    break;
                case THIRTY_MINUTES:
                    summary += " 30분 마다";
                    break;
            }

            alarmSetting.setSummary(summary);
        }

        @Override
        public void onHomeButton() {
            getActivity().finish();
        }
    }

}
