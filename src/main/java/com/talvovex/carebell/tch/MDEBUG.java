package com.talvovex.carebell.tch;

import android.util.Log;

/**
 * Logging wrappers gated by isDebug.
 */
public class MDEBUG {

    /**
     * debug 활성화 버전 낼때 반드시 false
     */
    public static boolean isDebug;

    /**
     * 에러시 임의로 세팅되는 값
     */
    public static final int ERROR_ = -1;

    /**
     * 액티비티로 이동시 delay time
     */
    public static final int ACT_DELAY_TIME = 500;

    /**
     * log d 를 감싸놓음으로써 좀더 편안히 사용되는 코드 디버그 기능 활성화시에는 true 를 줄 것
     *
     * @param message String message
     */
    public static void debug(String message) {
        // isDebug is a static boolean, so it starts false. Nothing is logged until it is set to
        // true.
        if (isDebug) Log.d("debug", "=========>" + message);
    }

    /**
     * log e 를 감싸놓음으로써 좀더 편안히 사용되는 코드 디버그 기능 활성화시에는 true 를 줄 것
     *
     * @param message String message
     */
    public static void error(String message) {
        if (isDebug) Log.e("error", "=========>" + message);
    }
}
