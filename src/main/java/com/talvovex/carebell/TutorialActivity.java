/*
 * Shows a four-page swipeable tutorial and then hands off to MainActivity. onCreate attaches
 * SectionsPagerAdapter to a ViewPager, and the adapter builds one TutorialFragment per page with
 * the page index in its arguments. A page-change listener watches scroll state. Once the pager
 * settles on the last index, it copies TutorialFragment's static "not read again" flag into
 * SensorApplication, stores it through the database, opens MainActivity with a fade and finishes.
 * Pressing back also opens MainActivity with the same fade.
 */
package com.talvovex.carebell;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talvovex.carebell.tch.MDEBUG;

public class TutorialActivity extends FragmentActivity implements View.OnClickListener {

    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;

    // 스와이핑이 이루어지는 페이지 총갯수
    private static final int NUM_PAGES = 4;

    /**
     * Created in onCreate; its getCount() sets the last index that the exit check compares
     * against.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Overwritten by getItem with the position it was last called for, which is not necessarily
     * the page on screen.
     */
    private int pos = 0;

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @SuppressWarnings({ "unused", "deprecation" })
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Uses the support fragment manager because the adapter and the fragments come from the
        // support library.
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        // 페이지 연결할 ViewPager 자바와 레이아웃의 뷰페이저를 연결
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // 어댑터를 설정
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        // lastPageChange lives in this anonymous listener, so its value carries across callbacks
        // for this pager.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Set true when the exit branch runs and false on any other scroll state change.
            boolean lastPageChange = false;
            @Override
            public void onPageScrolled(int arg0, float positionOffset, int positionOffsetPixels) {
                int maxCnt = mSectionsPagerAdapter.getCount();
                if(lastPageChange) {
                }
            }

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // With NUM_PAGES at 4, this is 3.
                int lastIdx = mSectionsPagerAdapter.getCount() - 1;
                MDEBUG.debug("onPageScrollStateChanged state : " + state);
                int curItem = mViewPager.getCurrentItem();
                MDEBUG.debug("onPageScrollStateChanged lastIdx : " + lastIdx + ", curItem : " + curItem);
                    // Checked on every state change and true only while the pager is settling with
                    // the current item equal to lastIdx (for example curItem 3 with lastIdx 3);
                    // curItem 2 goes to the else branch.
                    if(curItem == lastIdx && state == ViewPager.SCROLL_STATE_SETTLING) {
                    lastPageChange = true;

                    // The static field is read first, copied to the app-wide field, and that same
                    // value is then persisted, so both agree before MainActivity starts.
                    SensorApplication.mIsSkipTutorial = TutorialFragment.mIsNotReadAgainCheck;
                    SensorApplication.mDB.mUpdateTutorialSkip(SensorApplication.mIsSkipTutorial);

                    MDEBUG.debug("onPageScrollStateChanged SensorApplication.mIsSkipTutorial : " + SensorApplication.mIsSkipTutorial);

                    Intent intent = new Intent(TutorialActivity.this,
                            MainActivity.class);
                    // MainActivity is started before finish() so the tutorial is replaced by it,
                    // and the fade override applies to this transition.
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
                else {
                    lastPageChange = false;
                }
            }
        });

    }

    /**
     * An inner rather than static class so getItem can write the activity's pos field.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * 해당 페이지 번호를 인자로 넘긴 튜토리얼 프라그먼트를 생성
         */
        @Override
        public Fragment getItem(int position) {

            pos = position;
            Bundle b = new Bundle();
            // TutorialFragment reads this index back under the same "key" to pick its image and to
            // decide whether to show the checkbox row.
            b.putInt("key", position);

            Fragment tutorialfragment = new TutorialFragment();
            tutorialfragment.setArguments(b);

            return tutorialfragment;

        }

        /**
         * 전체 생성 될 페이지 갯수를 가져오는 코드..viewpager 가 페이지 관리하기 위해 사용함
         * 리턴값은 NUM_PAGES
         */
        @Override
        public int getCount() {
            // Returning 4 makes indices 0 to 3 valid, and index 3 is the one that triggers the
            // exit.
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed() runs first, then MainActivity is started and finish() is called,
        // so back ends on MainActivity with the same fade as the swipe exit.
        super.onBackPressed();

        // 뒤로가기 버튼을 누르면 메인 화면으로 이동
        Intent i = new Intent(TutorialActivity.this, MainActivity.class);
        startActivity(i);

        // 화면 전환 시 애니매이션 효과
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        finish();
    }
}
