/*
 * A RelativeLayout that inflates one sensor's slider row: a background track, a draggable thumb, a
 * name, a state text and a state image. mState picks the thumb's stop and images in updateThumb,
 * and setThumbPos turns a stop given in 327-unit track coordinates into a pixel left margin on the
 * scaled background. Dragging the thumb and letting go compares the drop point with the track
 * limits and, with the sensor's connection state, reports a swipe or a click through
 * ControlCallback; flings also report swipes through a GestureDetector. Call setSensor and
 * setCallback before touches or setControlState, because both are used with no null check.
 */
package com.talvovex.carebell;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovex.carebell.Sensor.CONN_STATE;
import com.talvovex.carebell.Sensor.DETECTION_STATE;
import com.talvovex.carebell.tch.MDEBUG;

public class SensorControl extends RelativeLayout {
	static private final String TAG = "SensorControl";
	/**
	 * Swipe thresholds used by onFling, in pixels and pixels per second: more than 250 of vertical
	 * drift rejects a fling, and a swipe needs more than 80 of horizontal travel at more than 150
	 * speed.
	 */
	static private final int SWIPE_MIN_DISTANCE = 80;
	static private final int SWIPE_THRESHOLD_VELOCITY = 150;
	static private final int SWIPE_MAX_OFF_PATH = 250;

	// in units
	static private final int BACKGROUND_IMAGE_WIDTH = 327;
	/**
	 * Track units that moveAnimation shifts the thumb; on a 654 px track that is 2 px per unit, so
	 * 20 px.
	 */
	static private final int CONTROL_ANIMATION_OFFSET = 10;
	static private final int BACKGROUND_IMAGE_HEIGHT = 22;

	/**
	 * Each state maps to a thumb stop and a set of images in updateThumb.
	 */
	static enum CONTROL_STATE {
		POWER_OFF, CONNECTING, ACTIVATEED, DETECTED
	}	

	static enum CONTROL_ACTION {
		SWIPE_RIGHT, SWIPE_LEFT
	}

	
	/**
	 * setControlState and a released drag call the callback without checking for null.
	 */
	public void setCallback(ControlCallback callback) {
		mCallback = callback;
	}

	
	static enum CONTROL_MOVE {
		RIGHT, LEFT
	}

	ImageView backGround;
	ImageView thumb;
	TextView mName;
	TextView mStateInfo;
	ImageView mStateImg;
	/**
	 * Pixel width of the background, refreshed on resize, on pre-draw and in setThumbPos; it stays
	 * 0 until laid out, which the move methods treat as not ready.
	 */
	int scaledWidth;
	private Paint mPaint;
	CONTROL_STATE mState;
	Sensor mSensor;
	private int mPosition;
	private Drawable mBackgroundDrawable;
	ControlCallback mCallback;
	/**
	 * Lets the anonymous listeners pass this control to callbacks.
	 */
	SensorControl mThis;
	public SensorControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);		
	}

	public SensorControl(Context context) {
		this(context, null);
	}

	public SensorControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Swaps the held drawable: the old one loses this view as its callback and is unscheduled, the
	 * new one gains it. Passing the same drawable again changes nothing.
	 */
	private void setBackGround(Drawable drawable) {
		if (mBackgroundDrawable != drawable) {
			if (mBackgroundDrawable != null) {
				mBackgroundDrawable.setCallback(null);
				unscheduleDrawable(mBackgroundDrawable);
			}

			mBackgroundDrawable = drawable;

			if (mBackgroundDrawable != null) {
				mBackgroundDrawable.setCallback(this);
			}
		}
	}

    /**
     * Screen x of the background, set once by the background's pre-draw listener.
     */
    int mBackgroundOffset = 0;

    private LinearLayout sensor_control_layout;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Log.v(TAG, "On dispatchDraw........................");	
	}
	
    @Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {  
        // Keeps the cached track size in step when the control is resized.
        super.onSizeChanged(w, h, oldw, oldh);
    	scaledHeight = backGround.getHeight();
   	    scaledWidth = backGround.getWidth();    	 	
    }

	/**
	 * Order matters: the layout is inflated before findViewById, and mState is POWER_OFF before
	 * the thumb's pre-draw listener calls updateThumb.
	 */
	private void initView(Context context, AttributeSet attrs) {	
		mThis = this;
		addView(inflate(getContext(), R.layout.sensor_control_new, null));
		this.mContext = context;
		mPaint = new Paint();

		thumb = (ImageView) findViewById(R.id.thumb);
		backGround = (ImageView) findViewById(R.id.background);
		mName = (TextView) findViewById(R.id.name);
		mStateInfo = (TextView) findViewById(R.id.state);
		mStateImg = (ImageView) findViewById(R.id.state_img);
		sensor_control_layout = (LinearLayout) findViewById(R.id.sensor_control_layout);
		mState = CONTROL_STATE.POWER_OFF;
		mThumPosition = 0;
		mAniRunning = false;
		// Initialize a TypedArray with the given attribute values
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SensorControl, 0, 0);
		// Reads the drawable at index 4 of the SensorControl styleable; the array must be recycled
		// after use.
		setBackGround(a.getDrawable(4));
		a.recycle();
        // Waits for a frame in which the background has a width, caches its size and screen x,
        // then removes itself. While the width is 0 it stays registered and tries again on the
        // next frame, and it always returns true so drawing goes ahead.
        backGround.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                	@Override
                	public boolean onPreDraw() {
                		scaledHeight = backGround.getHeight();
                		scaledWidth = backGround.getWidth();
                		if (scaledWidth > 0) {
                			int[] location = new int[2];
                			
                			backGround.getLocationOnScreen(location);
                			mBackgroundOffset = location[0];
                			
                            Log.v(TAG, "scaledHeight : "+ scaledHeight + " scaledWidth:" + scaledWidth +
                            		"background offset: " + mBackgroundOffset + ":" + sensor_control_layout.getX());
                            Log.v(TAG, "LeftMargin : "+ backGround.getLeft() + "StartX:" + backGround.getX());
                            // Remove the listener so we dont get called again.
                            backGround.getViewTreeObserver().removeOnPreDrawListener(this);
                		}else{
                			Log.v(TAG,"Not ready");
                		}
                        // Done with this frame, continue normally
                        return true;
                	}
        });
        // Removes itself on the first pre-draw, then records the thumb width that setThumbPos
        // needs to centre the thumb on its stop before placing it for the current state.
        thumb.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
    	@Override
    	public boolean onPreDraw() {
    		thumb.getViewTreeObserver().removeOnPreDrawListener(this);
    		thumbWidth = thumb.getMeasuredWidth();
       	    updateThumb();
    		return true;
    	}
});		
		// Only DOWN, UP and CANCEL events reach this detector, because MOVE and every other action
		// return early in the listener below.
		final GestureDetector detector = new GestureDetector(mContext, new MyGestureDetector());
		thumb.setLongClickable(true);
		thumb.setOnTouchListener(new OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent ev) 
			{  
				// Limits in the parent's x coordinates. With the background at x 20, 600 wide and
				// a 60 px thumb: left is -10, right is 590, and centre is 20+300-60 = 260. tempX
				// centres the thumb on the finger's raw x, so a finger at 400 gives 100.
				final float LIMIT_LEFT = backGround.getX()-thumb.getWidth()/2;
				final float LIMIT_RIGHT = backGround.getX()+backGround.getWidth()-thumb.getWidth()/2;
				final float LIMIT_CENTER = LIMIT_LEFT+backGround.getWidth()/2-thumb.getWidth()/2;
				final float tempX = ev.getRawX() - backGround.getWidth()/2;
				Log.w("ACTION ALL", ev.toString());
				switch ( ev.getAction() ) 
				{
				case MotionEvent.ACTION_DOWN:
					// Dims the thumb and stores where it started so it can snap back on release.
					thumb.setAlpha(0.5f);
					lastX = thumb.getX();					
					Log.w("ACTION DOWN", "thumb X : " + thumb.getX() + " / LIMIT CENTER : " + LIMIT_CENTER);					
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Reads the dropped position before the thumb snaps back; setThumbPos later
					// sets its final place through the layout margin.
					float upX = thumb.getX();
					if (lastX != 1) {
						ViewPropertyAnimator animator = thumb.animate().x(lastX).setDuration(0);
						animator.start();						
					}
					thumb.setAlpha(1f);
					
					MDEBUG.debug("UP CANCEL Math.abs(LIMIT_CENTER - tempX) : " + (Math.abs(LIMIT_CENTER - upX)) + ", Math.abs(LIMIT_LEFT - tempX) : " + (Math.abs(LIMIT_CENTER - upX)));
					// Picks the left branch when the drop is nearer the left limit than the
					// centre. With the limits above, a drop at 50 is 210 from centre and 60 from
					// left, so it goes left. Connection states other than those tested here do
					// nothing.
					if (( Math.abs(LIMIT_CENTER - upX) ) > ( Math.abs(LIMIT_LEFT - upX) ))
					{
						if (getSensor().getCurConnState().equals(CONN_STATE.CONNECTED)) {
							ControlAction(CONTROL_ACTION.SWIPE_LEFT);
							setThumbPos(CONTROL_ACTIVATED_OFFSET);
						} else if (getSensor().getCurConnState().equals(CONN_STATE.FORCE_DISCONNECTED) || getSensor().getCurConnState().equals(CONN_STATE.POWER_OFF) || getSensor().getCurConnState().equals(CONN_STATE.DISCONNECTED)) {
							setThumbPos(CONTROL_SENSOR_POWEROFF_OFFSET);
						}
					}
					else
					{
						// Nearer the centre or past it: a sensor that is off or disconnected gets
						// SWIPE_RIGHT while the thumb parks at the power-off stop, and a connected
						// one is reported as a click.
						if (getSensor().getCurConnState().equals(CONN_STATE.FORCE_DISCONNECTED) || getSensor().getCurConnState().equals(CONN_STATE.POWER_OFF) || getSensor().getCurConnState().equals(CONN_STATE.DISCONNECTED)) {
							ControlAction(CONTROL_ACTION.SWIPE_RIGHT);
							setThumbPos(CONTROL_SENSOR_POWEROFF_OFFSET);
						} else if (getSensor().getCurConnState().equals(CONN_STATE.CONNECTED)) {
							mCallback.onControlClick(mThis);
						}
					}
					Log.w("ACTION UP", "Cur + " + getSensor().getCurConnState().toString() + " Thumb : " + thumb.getX());
					break;
				case MotionEvent.ACTION_MOVE:
					// The thumb follows the finger only inside the limits; while an animation is
					// flagged as running it follows only when the sensor reports a detection.
					// Returning false keeps moves away from the detector.
					if ( tempX >= LIMIT_LEFT && tempX <= LIMIT_RIGHT ) { 
						if (!mAniRunning) {
							ViewPropertyAnimator animator = thumb.animate().x(tempX).setDuration(0);
							animator.start();
						} else {
							if (getSensor().getCurDetectState().equals(DETECTION_STATE.DETECTED)) {
								ViewPropertyAnimator animator = thumb.animate().x(tempX).setDuration(0);
								animator.start();
							}
						}							
					}				
					return false;					
				default:
					return false;
				}
				Log.w(TAG, "Call GestureDetector Listener [mAniRunning] : " + mAniRunning);
				// The detector's result decides whether the gesture stream is consumed.
				return detector.onTouchEvent(ev);
			}
		});

    }

	private GestureDetector gestureDetector;
	OnTouchListener gestureListener;

	/**
	 * Remembers the view's bounds on down; every path returns true, so each event it gets is
	 * consumed.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		private Rect rect;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.w("onTouch Detected", "V is " + v);
			if (v == null)
				return true;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				return true;
			case MotionEvent.ACTION_UP:
				if (rect != null && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {			
					return true;
				}
				return true;
			}
			return true;
		}
	};

	Context mContext;
	int scaledHeight;
	int thumbWidth;
	/**
	 * Thumb stops in units of the 327-wide track image; setThumbPos scales them to pixels.
	 */
	private final static int CONTROL_SENSOR_POWEROFF_OFFSET = 10;
	private final static int CONTROL_ACTIVATED_OFFSET = 162;
	private final static int CONTROL_DETECTED_OFFSET = 317;

	/**
	 * Sets any state directly with no transition rules, redraws the thumb and then notifies the
	 * callback.
	 */
	public void setControlState(CONTROL_STATE state) {
		mState = state;
		Log.v(TAG, "Current State: " + mState);
		updateThumb();
		mCallback.onControlNeedUpdate(this);
	}

	public CONTROL_STATE ControlState()
	{
		return mState;
	}
	
	private void ControlAction(CONTROL_ACTION action)
	{
		mCallback.onControlAction(this, action);
	}
	/**
	 * The sign of pos picks the direction. Zero or more moves POWER_OFF to ACTIVATEED only; a
	 * negative value steps ACTIVATEED back to POWER_OFF and DETECTED back to ACTIVATEED. Other
	 * pairs keep the state, and unlike setControlState the callback is not told.
	 */
	private void changeControlState(int pos) {
		if (pos >= 0) {
			switch (mState) {
			case POWER_OFF:
				mState = CONTROL_STATE.ACTIVATEED;
				break;
			case CONNECTING:
				break;
			case ACTIVATEED:
				break;
			case DETECTED:
				break;
			}
		} else {
			switch (mState) {
			case POWER_OFF:
				break;
			case CONNECTING:
				break;
			case ACTIVATEED:
				mState = CONTROL_STATE.POWER_OFF;
				break;
			case DETECTED:
				mState = CONTROL_STATE.ACTIVATEED;
				break;
			}
		}
		updateThumb();
	}

	public void updateThumb() {
		Log.w("ACTION update Thumb", mState.toString());
		switch (mState) {
		case POWER_OFF:
			setThumbPos(CONTROL_SENSOR_POWEROFF_OFFSET);
			thumb.setImageResource(R.drawable.thumb_state_sleep);
			mStateImg.setImageResource(R.drawable.sensor_state_sleep);
			mStateInfo.setText(R.string.state_sleep);
			break;
		// CONNECTING sits at the activated stop but keeps the sleep images and text.
		case CONNECTING:
			setThumbPos(CONTROL_ACTIVATED_OFFSET);
			thumb.setImageResource(R.drawable.thumb_state_sleep);
			mStateImg.setImageResource(R.drawable.sensor_state_sleep);
			mStateInfo.setText(R.string.state_sleep);
			break;
		case ACTIVATEED:
			setThumbPos(CONTROL_ACTIVATED_OFFSET);
			thumb.setImageResource(R.drawable.thumb_state_ready);
			mStateImg.setImageResource(R.drawable.sensor_state_active);
			mStateInfo.setText(R.string.state_ready);
			break;
		case DETECTED:
			setThumbPos(CONTROL_DETECTED_OFFSET);
			thumb.setImageResource(R.drawable.thumb_state_detect);
			mStateImg.setImageResource(R.drawable.sensor_state_active);
			mStateInfo.setText(R.string.state_detect);
			break;
		default:
			return;
		}
		// Reached only for the four states, since the default returns without redrawing.
		invalidate();
		requestLayout();
	}

	private RelativeLayout.LayoutParams layoutParams;
	int mThumPosition;

	public void setThumbPos(int pos) {
		// Stored before the width check, so the stop is remembered even when the track is not laid
		// out yet.
		mThumPosition = pos;
		scaledHeight = backGround.getHeight();
   	    scaledWidth = backGround.getWidth();    	 	
   	    if (scaledWidth == 0) {
   	    	return;
   	    }
		// Example: background left 20, width 654 (2 px per unit), stop 162, thumb width 60 gives
		// 20+324-30 = 314. The cast drops any fraction of a pixel.
		int offset = backGround.getLeft() + (int) (pos * ((float) scaledWidth / (float) BACKGROUND_IMAGE_WIDTH))-(thumbWidth/2);
   	    Log.v(TAG,"Width :"+scaledWidth+" Left : "+backGround.getLeft()+" offsetX : "+offset+" Thumb Width: "+thumbWidth);   	    
		layoutParams = (LayoutParams) thumb.getLayoutParams();
		layoutParams.leftMargin = offset;
    	thumb.setLayoutParams(layoutParams);
	}
	public void setName(String name) {
		Log.v(TAG, "Sensor Name is "+ name);
		mName.setText(name);
	}
	public int getID(){
		return mPosition;
	}
    public void setID(int pos) {
    	mPosition = pos;
    }
    public Sensor getSensor() { return mSensor; }
    public void setSensor(Sensor sensor) { mSensor = sensor; }
    
	/**
	 * Sends every animation to the thumb, so the row itself never moves.
	 */
	@Override
	public void startAnimation(Animation animation) {
		thumb.startAnimation(animation);
	}


	/**
	 * Thumb x at touch down; the release snaps the thumb back to it.
	 */
	private float lastX = -1;
	private boolean mAniRunning;
	/**
	 * onDown returns true so the detector keeps tracking the gesture up to onFling.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) 
		{
			Log.w(TAG, "onFling.......");
			try
			{
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				{
					Log.w(TAG, "NOT SWIPE");
					return false;
				}
				// e1 minus e2 being positive means the finger travelled left.
				if ( (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					ControlAction(CONTROL_ACTION.SWIPE_LEFT);
				    return true;
				}
				else if ( (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					ControlAction(CONTROL_ACTION.SWIPE_RIGHT);
					return true;
				}
				else
				{
					// A fling within the drift limit but short of distance or speed is still
					// consumed, with no action.
					Log.w(TAG, "SWIPE ???????");
				    return true;
				}
			}
			catch (Exception e)
			{
				// Any exception while checking the fling is logged and the event is not consumed.
				Log.w(TAG, "SWIPE exception");
			    return false;
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		/**
		 * A confirmed single tap is only logged and consumed.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.v(TAG,"Call Callback Touch Listener");
    		return true;
		}
		
	};

    /**
     * Clearing the flag lets drags follow the finger again and lets rotateAnimation start.
     */
    public void stopAnimation(){
    	thumb.clearAnimation();
    	mAniRunning = false;    	
    }
    
    /**
     * Needs a laid-out thumb. Any running animation is replaced, unlike rotateAnimation, which
     * keeps a running one.
     */
    public void alphaAnimation()
    {

    	if(thumb.getWidth()>0){
    		if(mAniRunning){
    			stopAnimation();    			
    		}
    		// Fades from clear to opaque over 1000 ms and back again, forever, after a 20 ms
    		// delay; the flag then holds drags unless the sensor reports a detection.
    		Animation animation = new AlphaAnimation(0.0f, 1.0f);
    		animation.setDuration(1000);
    		animation.setStartOffset(20);
    		animation.setRepeatMode(Animation.REVERSE);
    		animation.setRepeatCount(Animation.INFINITE);
    		startAnimation(animation);
    		mAniRunning = true;
    	}else{
    		Log.v(TAG,"Thum is not ready..");
    	}
	}

    /**
     * Turns the thumb about its centre once every 3000 ms, forever. It returns at once if any
     * animation is already flagged as running.
     */
    public void rotateAnimation(){    	
    	if(thumb.getWidth()>0){
    		if(mAniRunning){
    			return;    			
    		}
    		RotateAnimation animation =
    				new RotateAnimation(0.0f, 360.0f,
    						thumb.getWidth()/2,thumb.getHeight()/2);
    		animation.setFillAfter(true);
    		animation.setDuration(3000);
    		animation.setRepeatCount(RotateAnimation.INFINITE);
    		startAnimation(animation);
    		mAniRunning = true;
    	}else{
    		Log.v(TAG,"Thum is not ready..");
    	}
    }
    
    /**
     * Slides the thumb 301 track units left in 200 ms; at 2 px per unit that is -602 px, and
     * fillAfter keeps it there. It does not set the running flag. The listener gets this control
     * when the slide ends.
     */
    public void moveThumLeft(final ControlActionListener listener)
    {
    	float movePixel = (float) scaledWidth / BACKGROUND_IMAGE_WIDTH;
    	if (movePixel > 0) {
            TranslateAnimation translation = new TranslateAnimation(0f, 
                    301f * movePixel * -1.0f, 0f, 0f);
            translation.setDuration(200);
            translation.setFillAfter(true);
            startAnimation(translation);
    		 translation.setAnimationListener(new Animation.AnimationListener() {
         		@Override
	             public void onAnimationStart(Animation animation) {       
		       }
		       @Override
		        public void onAnimationRepeat(Animation animation) {
		       }
		       @Override
		        public void onAnimationEnd(Animation animation) {
		    	   listener.onAnimationEnd(mThis);
		       } 	    	
         });    		
    	}else{
    		 Log.v(TAG,"Thum is not ready to have animation");
    	}
    }
    
    /**
     * Mirror of moveThumLeft: 301 track units to the right, with the same timing and end callback.
     */
    public void moveThumRight(final ControlActionListener listener)
    {
    	float movePixel = (float) scaledWidth / BACKGROUND_IMAGE_WIDTH;
    	if (movePixel > 0) {
            TranslateAnimation translation = new TranslateAnimation(0f, 
                    301f * movePixel, 0f, 0f);
            translation.setDuration(200);
            translation.setFillAfter(true);
            startAnimation(translation);
            translation.setAnimationListener(new Animation.AnimationListener() {
			 		@Override
		             public void onAnimationStart(Animation animation) {       
				       }
				       @Override
				        public void onAnimationRepeat(Animation animation) {
				       }
				       @Override
				        public void onAnimationEnd(Animation animation) {
				    	   listener.onAnimationEnd(mThis);
				       }	    	
		         });    	
    	}else{
    		Log.v(TAG,"Thum is not ready to have animation");
    	}

    }
    
    /**
     * Nudges the thumb CONTROL_ANIMATION_OFFSET units, 20 px left or right at 2 px per unit.
     * Unlike the other moves it sets the running flag, and it clears that flag before calling the
     * listener.
     */
    public void moveAnimation(CONTROL_MOVE dir,final ControlActionListener listener)
    {
    	float movePixel = (float) scaledWidth / BACKGROUND_IMAGE_WIDTH;
    	if (movePixel > 0) {
            if (dir == CONTROL_MOVE.LEFT) { 
                movePixel = movePixel * CONTROL_ANIMATION_OFFSET;            
                movePixel = -1.0f * movePixel;
            } else {
                movePixel = movePixel * CONTROL_ANIMATION_OFFSET;            
            }
            TranslateAnimation translation = new TranslateAnimation(0f, 
					movePixel, 0f, 0f);
            translation.setDuration(200);
            translation.setFillAfter(true);
            startAnimation(translation);
            mAniRunning = true;
            translation.setAnimationListener(new Animation.AnimationListener() {
		     		@Override
		             public void onAnimationStart(Animation animation) {       
			       }
			       @Override
			        public void onAnimationRepeat(Animation animation) {
			       }
			       @Override
			        public void onAnimationEnd(Animation animation) {
		            mAniRunning = false;
			    	listener.onAnimationEnd(mThis);
			       }	    	
	            });
    	}else{
    		Log.v(TAG,"Thum is not ready to have animation");
    	}
    }
    
}
