/*
 * Puts a draggable floating ball and a pop-up circle menu over an Activity's content view, and
 * sends menu taps to in-app web pages. The constructor reads optional resource flags and an
 * animation mode, then builds the ball layout and the menu layout on the UI thread, in that order.
 * Tapping the ball hides it and shows the menu; the menu's back button reverses that, and its
 * other buttons open XlFloatWebViewActivity for a named target. A Handler-posted runnable, held in
 * m_FloatballRunnable, docks the ball at a side edge two seconds after it is shown or dropped, and
 * touching, hiding or removing the ball cancels it. Callers set visibility through
 * setFloatBallVisible and learn that the user closed the ball through OnEventListener.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class XlFloatingBall {

	final String TAG = "XlFloatingBall";
	/**
	 * Animation modes read from the xlfloatball_anim integer resource: NONE builds no animator or
	 * handler, DEFAULT docks the ball and animates the menu buttons, and ONLYBALL only docks the
	 * ball.
	 */
	public final static int ANIM_MODE_NONE = 0;
	public final static int ANIM_MODE_DEFAULT = 1;
	public final static int ANIM_MODE_ONLYBALL = 2;
	/**
	 * Event code sent to the listener when the user confirms closing the ball in showHideDialog;
	 * it carries no params.
	 */
	public final static int FLOATBALL_EVENT_CLOSE = 1;
	/**
	 * Ordinals are the _nPos values of showFloatBall: 0 (ORIGINAL) keeps the ball where it is, 1
	 * to 8 pick a corner or edge midpoint, and MAX is only the upper bound.
	 */
	public enum EFloatBallPos {
		ORIGINAL,
		LEFT_TOP,
		LEFT_CENTER,
		LEFT_DOWN,
		CENTER_TOP,
		CENTER_DOWN,
		RIGHT_TOP,
		RIGHT_CENTER,
		RIGHT_DOWN,
		MAX,
	};
	/**
	 * Ordinals are the _nVisible values of setFloatBallVisible: 0 HIDE, 1 SHOW, 2 GONE.
	 */
	public enum EFloatBallVisible {
		HIDE,
		SHOW,
		GONE
	};
	/**
	 * Last instance made by getInstance, replaced whenever a different Activity is passed.
	 */
	static XlFloatingBall m_Inst = null;
	Activity m_MainAC;
	/**
	 * Parent of both the ball layout and the menu view: XlAccountAPI.m_ParentView when set, else
	 * the activity's content view.
	 */
	ViewGroup m_RootView;
	LinearLayout m_FlaotBallLinearLayout;
	ImageButton m_FloatBtn;
	View m_FloatballView;
	/**
	 * Read from the xlpay string resource. 1 shows the pay button and hides the lobi button. Any
	 * other value, including a missing or non-numeric resource that leaves 0, does the opposite.
	 */
	int m_nIsXlPay = 0;
	/**
	 * Read from the xlfloatball_twitter string resource. 1 shows the twitter button and hides the
	 * fb button, and any other value does the opposite.
	 */
	int m_nIsTwitter = 0;
	final float BUTTON_CLICK_DOWN_ALPHA = 0.6f;
	/**
	 * A count of ACTION_MOVE events, not pixels: a touch with fewer moves than this counts as a
	 * tap.
	 */
	final int BUTTON_CLICK_OUTSIDE_RANGE = 10;
	/**
	 * Ball size in dp; initFloatingBall scales it by the display density.
	 */
	final int FLOAT_BALL_WIDTH = 48;
	final int FLOAT_BALL_HEIGHT = 48;
	/**
	 * Animator and handler stay null when the mode is NONE, which turns the docking and the menu
	 * animations off.
	 */
	XlAnimate m_kAnim = null;
	int m_nAnimMode = ANIM_MODE_ONLYBALL;
	/**
	 * Handler and its one pending dock runnable: setFloatballAnim posts it and cancelFloatballAnim
	 * removes it.
	 */
	private Handler m_FloatballHandler = null;
    private Runnable m_FloatballRunnable = null;
	
	public interface OnEventListener {
        /**
         * nEvent is one of the FLOATBALL_EVENT codes; params may be empty.
         */
        void onEventCall(int nEvent, String... params);
    }

    OnEventListener m_OnEventListener = null;
    public void setOnEventListener(OnEventListener _onEventListener){
    	m_OnEventListener = _onEventListener;
    }
	/**
	 * Does nothing when no listener is set; otherwise calls it directly on the caller's thread.
	 */
	void notifyOnEventListener(int _nEvent, String... params) {
        if (m_OnEventListener != null) {
        	m_OnEventListener.onEventCall(_nEvent, params);
        }
    }
	
	/**
	 * Later calls with the same Activity return the same instance. Another Activity, as after the
	 * host activity is recreated, gets a new instance with its own views.
	 */
	public static XlFloatingBall getInstance(Activity _ac)
	{
		if (m_Inst == null || m_Inst.m_MainAC != _ac) {
			m_Inst = new XlFloatingBall(_ac);
		}
		return m_Inst;
	}
	
	/**
	 * Flags and the animation mode are read before the two init calls because initCircleView
	 * chooses button visibility and animations from them.
	 */
	public XlFloatingBall(Activity _ac) {
		m_MainAC = _ac;
		m_RootView = XlAccountAPI.m_ParentView;
		if (m_RootView == null) {
			m_RootView = (ViewGroup) _ac.findViewById(android.R.id.content);
		}
		// A missing resource gives id 0 and keeps the default. A non-numeric value is logged and
		// also leaves 0.
		int nPayID = XlUtil.GetResourseIdByName(m_MainAC,  "string", "xlpay");
		if (nPayID != 0) {
			try{
	            m_nIsXlPay = Integer.parseInt(m_MainAC.getResources().getString(nPayID));
	        }catch(NumberFormatException e){
	            Log.d(TAG, e.getMessage());
	        }
			Log.d(TAG, "xpay " + m_nIsXlPay);
		}
		int nTwitterID = XlUtil.GetResourseIdByName(m_MainAC,  "string", "xlfloatball_twitter");
		if (nTwitterID != 0) {
			try{
				m_nIsTwitter = Integer.parseInt(m_MainAC.getResources().getString(nTwitterID));
	        }catch(NumberFormatException e){
	            Log.d(TAG, e.getMessage());
	        }
			Log.d(TAG, "xlfloatball_twitter " + m_nIsTwitter);
		}
		// A missing resource keeps ANIM_MODE_ONLYBALL.
		int nAnimID = XlUtil.GetResourseIdByName(m_MainAC,  "integer", "xlfloatball_anim");
		if (nAnimID != 0) {
			m_nAnimMode = m_MainAC.getResources().getInteger(nAnimID);
		}
		if (m_nAnimMode != ANIM_MODE_NONE) {
			m_kAnim = XlAnimate.getInstance();
			// new Handler() binds to the constructing thread's Looper, so the dock runnable runs
			// on that thread. The runnable changes views, so construction belongs on the UI
			// thread.
			m_FloatballHandler = new Handler();
		}
		Log.d(TAG, "xlfloatball_anim " + m_nAnimMode);
		// Ball first, menu second. Both go through runOnUiThread, which runs at once on the UI
		// thread and queues in order otherwise, so the menu view is added to the root after the
		// ball's layout and draws above it.
		initFloatingBall();
		initCircleView();
	}
	
	/**
	 * _target names the page, for example "news". XlAccountAPI turns it into the URL, and both are
	 * passed as extras for XlFloatWebViewActivity to read. Does nothing without an activity.
	 */
	public void startFloatWebView(String _target) {
		if (m_MainAC != null) {
			String url = XlAccountAPI.getMobileRedirUrl(_target);
			Intent intent = new Intent(m_MainAC.getApplicationContext(),
					XlFloatWebViewActivity.class);    				
			intent.putExtra("weburl", url);
	        intent.putExtra("target", _target);
	        m_MainAC.startActivity(intent);
		}
	}
	
	/**
	 * Inflates the x_floatingball menu into the root, hidden, and wires its buttons. Every button
	 * uses the same touch pattern: ACTION_DOWN resets the move count and dims it to 0.6 alpha, and
	 * ACTION_UP restores full alpha and acts only if fewer than 10 moves were seen.
	 */
	public void initCircleView() {
		if (m_MainAC != null) {
			Log.d(TAG, "initCircleView");
			m_MainAC.runOnUiThread(new Runnable() {
				public void run() {
					int layout_id = XlUtil.GetResourseIdByName(m_MainAC, "layout", "x_floatingball");
            		LayoutInflater inflater = m_MainAC.getLayoutInflater();
                	m_FloatballView = inflater.inflate(layout_id, null);
                	m_RootView.addView(m_FloatballView);
                	m_FloatballView.setVisibility(View.INVISIBLE);
                	
                	int backID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_back");
            		Button backbtn = (Button)m_FloatballView.findViewById(backID);
            		// Back closes the menu and shows the ball again. Position 0 keeps the ball
            		// where it was and restarts the dock timer.
            		backbtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							showFloatBall(0);
            							hideCircleView();
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				// Returning false lets the Button's own touch handling run. As a
            				// clickable view it takes the ACTION_DOWN, which keeps the later MOVE
            				// and UP events coming to this listener.
            				return false;
            			}
            		});
            		
            		int hideID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_hide");
            		Button hidebtn = (Button)m_FloatballView.findViewById(hideID);
            		hidebtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							// Closing the ball goes through a confirmation dialog
            							// instead of acting at once.
            							showHideDialog();
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int newsID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_news");
            		Button newsbtn = (Button)m_FloatballView.findViewById(newsID);
            		newsbtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							startFloatWebView("news");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int csID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_cs");
            		Button csbtn = (Button)m_FloatballView.findViewById(csID);
            		csbtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							startFloatWebView("cs");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int lobiID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_lobi");
            		Button lobibtn = (Button)m_FloatballView.findViewById(lobiID);
            		// Lobi and pay are exclusive: exactly one is visible, chosen by m_nIsXlPay.
            		// INVISIBLE keeps the hidden button's layout space.
            		if (m_nIsXlPay == 1) {
            			lobibtn.setVisibility(View.INVISIBLE);
            		} else {
            			lobibtn.setVisibility(View.VISIBLE);
            		}
            		lobibtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							startFloatWebView("lobi");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int fbID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_fb");
            		Button fbbtn = (Button)m_FloatballView.findViewById(fbID);
            		// fb and twitter are exclusive in the same way, chosen by m_nIsTwitter; the
            		// twitter button below uses the reverse test.
            		if (m_nIsTwitter == 1) {
            			fbbtn.setVisibility(View.INVISIBLE);
            		} else {
            			fbbtn.setVisibility(View.VISIBLE);
            		}
            		fbbtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							startFloatWebView("fb");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int twitterID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_twitter");
            		Button twitterBtn = (Button)m_FloatballView.findViewById(twitterID);
            		if (m_nIsTwitter == 1) {
            			twitterBtn.setVisibility(View.VISIBLE);
            		} else {
            			twitterBtn.setVisibility(View.INVISIBLE);
            		}
            		twitterBtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							startFloatWebView("twitter");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int prizeID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_prize");
            		Button prizebtn = (Button)m_FloatballView.findViewById(prizeID);
            		prizebtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							startFloatWebView("prize");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            		
            		int payID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_pay");
            		Button paybtn = (Button)m_FloatballView.findViewById(payID);
            		if (m_nIsXlPay == 1) {
            			paybtn.setVisibility(View.VISIBLE);
            		} else {
            			paybtn.setVisibility(View.INVISIBLE);
            		}
            		paybtn.setOnTouchListener(new Button.OnTouchListener() {
            			int nMoveCount = 0;
            			public boolean onTouch(View v, MotionEvent event) {
            				switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN :
            						nMoveCount = 0;
            						v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
            						break;
            					case MotionEvent.ACTION_UP :
            						v.setAlpha(1.0f);
            						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
            							// The pay target string is "xpay".
            							startFloatWebView("xpay");
            						}
            						break;
            					case MotionEvent.ACTION_MOVE:
            						nMoveCount++;
            						break;
            				}
            				return false;
            			}
            		});
            	
            		// Only DEFAULT animates the menu. XlAnimate gets the back button with 5000 ms,
            		// the circle with alpha 0.8 and 1000 ms, and each visible outer button with a
            		// small x and y offset and 400 ms.
            		if (m_nAnimMode == ANIM_MODE_DEFAULT) {
            			m_kAnim.SetRotateAnim(backbtn, 5000);
            			int circleID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_floatball_circle");
            			Button circlebtn = (Button)m_FloatballView.findViewById(circleID);
            			m_kAnim.SetAlphaAnim(circlebtn, 0.8f, 1000);
            			m_kAnim.SetTraslateAnim(hidebtn, -5, 5, 400);
            			m_kAnim.SetTraslateAnim(newsbtn, 0, 5, 400);
            			m_kAnim.SetTraslateAnim(csbtn, -5, -5, 400);
            			// Of each exclusive pair, only the button that is visible gets an
            			// animation.
            			if (m_nIsXlPay == 1) {
            				m_kAnim.SetTraslateAnim(paybtn, 0, -5, 400);
            			} else {
            				m_kAnim.SetTraslateAnim(lobibtn, 0, -5, 400);
            			}
            			if (m_nIsTwitter == 1) {
            				m_kAnim.SetTraslateAnim(twitterBtn, 5, -5, 400);
            			} else {
            				m_kAnim.SetTraslateAnim(fbbtn, 5, -5, 400);
            			}
            			m_kAnim.SetTraslateAnim(prizebtn, 5, 5, 400);
            		}
				}
			});
		}
	}
	
	/**
	 * Builds the ball: a LinearLayout with the alphabg background, added to the root and holding a
	 * 48 x 48 dp ImageButton, hidden until showFloatBall.
	 */
	public void initFloatingBall() {
		if (m_MainAC != null) {
			Log.d(TAG, "initFloatingBall ParentView: " + m_RootView.toString());
			m_MainAC.runOnUiThread(new Runnable() {
				public void run() {
					m_FlaotBallLinearLayout = new LinearLayout(m_MainAC);
		    		m_RootView.addView(m_FlaotBallLinearLayout);
		    		
		    		int alphabgID = XlUtil.GetResourseIdByName(m_MainAC,  "drawable", "alphabg");
		    		m_FlaotBallLinearLayout.setBackgroundResource(alphabgID);
		    		
		    		m_FloatBtn = new ImageButton(m_MainAC);
		    		m_FlaotBallLinearLayout.addView(m_FloatBtn);
		    		int imgID = XlUtil.GetResourseIdByName(m_MainAC,  "drawable", "icon_ball_y");
		    		m_FloatBtn.setBackgroundResource(imgID);
		    		// Non-null here because addView gave the button default LinearLayout params.
		    		LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) m_FloatBtn.getLayoutParams();
		    		WindowManager wm = (WindowManager) m_MainAC.getSystemService(Context.WINDOW_SERVICE);
				    Display display = wm.getDefaultDisplay();
				    DisplayMetrics metrics = new DisplayMetrics();
		        	display.getMetrics(metrics);
		        	Log.d(TAG, "density:" + metrics.density);
				    // Example: density 3.0 gives 144 x 144 px. The cast truncates, so density 1.5
				    // gives 72.
				    layoutparams.height =  (int) (FLOAT_BALL_HEIGHT * metrics.density);
				    layoutparams.width  =  (int) (FLOAT_BALL_WIDTH * metrics.density);
				    m_FloatBtn.setLayoutParams(layoutparams);		    		
		    		m_FloatBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		    		// INVISIBLE, unlike GONE, still lays the ball out, so its size and place are
		    		// known before it is first shown.
		    		m_FloatBtn.setVisibility(View.INVISIBLE);
		    		// Drag to move the ball within the root view; a short touch opens the circle menu
		    		m_FloatBtn.setOnTouchListener(new ImageButton.OnTouchListener() {
		    			float fdX = 0, fdY = 0;
		    			int nMoveCount = 0;
		    			public boolean onTouch(View v, MotionEvent event) {
		    				switch (event.getAction()) {
		    					case MotionEvent.ACTION_DOWN :
		    						nMoveCount = 0;
		    						// Offset from the finger to the ball's corner. It keeps the
		    						// ball moving with the finger, so its corner doesn't jump
		    						// under it.
		    						fdX = v.getX() - event.getRawX();
				    				fdY = v.getY() - event.getRawY();
				    				v.setAlpha(0.5f);
				    				// Stops a pending dock so the ball doesn't slide away during
				    				// the drag.
				    				cancelFloatballAnim();
		    						break;
		    					case MotionEvent.ACTION_UP :
		    						v.setAlpha(1.0f);
		    						// nMoveCount counts MOVE events, not distance. Fewer than 10 move
		    						// events counts as a tap and opens the menu, and more counts
		    						// as a drag, which only restarts the docking timer.
		    						if (nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) {
		    							hideFloatBall();
		    							showCircleView();
		    						} else {
		    							setFloatballAnim();
		    						}
		    						break;
		    					case MotionEvent.ACTION_MOVE:
		    						// Raw screen position plus the offset taken at ACTION_DOWN
		    						// gives the new x and y in the parent.
		    						float finX = event.getRawX() + fdX;
				    				float finY = event.getRawY() + fdY;
				    				// Clamp so the whole ball stays inside the root. Example: a
				    				// root 1080 wide and a ball 144 wide limit x to 0..936.
				    				if (finX < 0) {
				    					finX = 0;
				    				}
				    				if (finX > m_RootView.getMeasuredWidth() - v.getMeasuredWidth()) {
				    					finX = m_RootView.getMeasuredWidth() - v.getMeasuredWidth();
				    				}
				    				if (finY < 0) {
				    					finY = 0;
				    				}
				    				if (finY > m_RootView.getMeasuredHeight() - v.getMeasuredHeight()) {
				    					finY = m_RootView.getMeasuredHeight() - v.getMeasuredHeight();
				    				}
					    			// Duration 0 moves the ball at once on each MOVE event.
					    			v.animate().x(finX).y(finY).setDuration(0).start();
					    			nMoveCount++;
		    						break;
		    				}
		    				return false;
		    			}
		    		});
				}
        	});
		}
	}
	
	/**
	 * Each text falls back to an English default when its resource is missing. Called from the
	 * hide button's touch listener, which runs on the UI thread.
	 */
	public void showHideDialog() {
		String tip = "Are you sure to close floating ball?";
		String ok = "ok";
		String cancel = "cancel";
		int id = XlUtil.GetResourseIdByName(m_MainAC, "string", "x_floatball_hide_tip");
		if (id != 0) {
			tip = m_MainAC.getResources().getString(id);
		}								    		
		id = XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ok");
		if (id != 0) {
			ok = m_MainAC.getResources().getString(id);
		}
		id = XlUtil.GetResourseIdByName(m_MainAC, "string", "x_cancel");
		if (id != 0) {
			cancel = m_MainAC.getResources().getString(id);
		}
		AlertDialog.Builder dialog = XlUtil.GetDialog(m_MainAC, tip, "");
		// OK hides both views but leaves them attached, unlike goneFloatBall, then tells the
		// listener.
		dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {		    			
			public void onClick(DialogInterface dialog, int id) {
				hideFloatBall();
				hideCircleView();
				notifyOnEventListener(FLOATBALL_EVENT_CLOSE);
			}
		});
		// Cancel does nothing beyond closing the dialog.
		dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {		    			
			public void onClick(DialogInterface dialog, int id) {
			}
		});  
		dialog.show();
	}
	
	/**
	 * _nVisible indexes EFloatBallVisible, so it must be 0, 1 or 2; any other value throws
	 * ArrayIndexOutOfBoundsException. _nPos is used only for SHOW.
	 */
	public void setFloatBallVisible(int _nVisible, int _nPos) {
		if (EFloatBallVisible.values()[_nVisible] == EFloatBallVisible.HIDE) {
			hideCircleView();
			hideFloatBall();
		} else 	if (EFloatBallVisible.values()[_nVisible] == EFloatBallVisible.SHOW) {
			showFloatBall(_nPos);
		} else 	if (EFloatBallVisible.values()[_nVisible] == EFloatBallVisible.GONE) {
			goneFloatBall();
		}
	}
	
	/**
	 * True if the ball or the menu is shown. isShown also needs every ancestor visible and the
	 * view attached, and both references are null after goneFloatBall, which gives false.
	 */
	public boolean isFloatBallShow() {
		boolean ret = false;
		if (m_FloatBtn != null) {
			ret |= m_FloatBtn.isShown();
		}
		if (m_FloatballView != null) {
			ret |= m_FloatballView.isShown();
		}
		return ret;
	}
	
	/**
	 * Shows the ball and restarts the dock timer, then places it for _nPos 1 to 8. 0 or an
	 * out-of-range value leaves its position alone.
	 */
	public void showFloatBall(int _nPos) {
		if (m_MainAC != null && m_FloatBtn != null) {
			m_MainAC.runOnUiThread(new Runnable() {
            	public void run() {
            		m_FloatBtn.setVisibility(View.VISIBLE);
            		Log.d(TAG, "floatBtn visible: " + m_FloatBtn.getAlpha());
            		// Started before placing. The dock runs 2 s later and reads the new x then.
            		setFloatballAnim();
            		if (_nPos > 0 && _nPos <  EFloatBallPos.MAX.ordinal()) {
            			float fX = 0, fY = 0;
                		float fWidth = m_FloatBtn.getWidth();
                		float fHeight = m_FloatBtn.getHeight();
                		// Example: a root of 1080 x 1921 and a 144 px ball at RIGHT_CENTER give x
                		// 936 and y 960 - 72 = 888. The measured size is halved as an int before
                		// the float subtraction.
                		switch (EFloatBallPos.values()[_nPos]) {
                			case LEFT_TOP:
                				fX = 0;
                				fY = 0;
                				break;
                			case LEFT_CENTER:
                				fX = 0;
                				fY = m_RootView.getMeasuredHeight()/2 - fHeight/2;
                				break;
                			case LEFT_DOWN:
                				fX = 0;
                				fY = m_RootView.getMeasuredHeight() - fHeight;
                				break;
                			case CENTER_TOP:
                				fX = m_RootView.getMeasuredWidth()/2 - fWidth/2;
                				fY = 0;
                				break;
                			case CENTER_DOWN:
                				fX = m_RootView.getMeasuredWidth()/2 - fWidth/2;
                				fY = m_RootView.getMeasuredHeight() - fHeight;
                				break;
                			case RIGHT_TOP:
                				fX = m_RootView.getMeasuredWidth() - fWidth;
                				fY = 0;
                				break;
                			case RIGHT_CENTER:
                				fX = m_RootView.getMeasuredWidth() - fWidth;
                				fY = m_RootView.getMeasuredHeight()/2 - fHeight/2;
                				break;
                			case RIGHT_DOWN:
                				fX = m_RootView.getMeasuredWidth() - fWidth;
                				fY = m_RootView.getMeasuredHeight() - fHeight;
                				break;
                			default: return;
                		}
                		m_FloatBtn.setX(fX);
                		m_FloatBtn.setY(fY);
            		}
            	}
        	});
		}
	}

	/**
	 * Hides the ball but keeps it attached, and cancels its pending dock and its XlAnimate
	 * animation.
	 */
	public void hideFloatBall() {
		Log.d(TAG, "floatBtn invisible");
		if (m_MainAC != null && m_FloatBtn != null) {
			m_MainAC.runOnUiThread(new Runnable() {
            	public void run() {
            		m_FloatBtn.setVisibility(View.INVISIBLE);
            		ClearFloatBallAnimate();
            	}
        	});
		}
	}
	
	/**
	 * Detaches both views and drops the references. After this, show and hide calls on this
	 * instance do nothing, since they check m_FloatBtn or m_FloatballView for null.
	 */
	public void goneFloatBall() {
		Log.d(TAG, "floatBtn gone");
		if (m_MainAC != null && m_FloatBtn != null) {
			m_MainAC.runOnUiThread(new Runnable() {
            	public void run() {
            		// Already on the UI thread, so these nested runOnUiThread calls run at once,
            		// before the views are removed and nulled. hideFloatBall also cancels a
            		// pending dock that would otherwise run against the null m_FloatBtn.
            		hideCircleView();
            		hideFloatBall();
            		m_RootView.removeView(m_FlaotBallLinearLayout);
            		m_RootView.removeView(m_FloatballView);
            		m_FlaotBallLinearLayout = null;
            		m_FloatballView = null;
            		m_FloatBtn = null;
            	}
        	});
		}
	}
	
	/**
	 * Shows the menu built by initCircleView. Does nothing before the menu exists or after
	 * goneFloatBall.
	 */
	public void showCircleView() {
		if (m_MainAC != null && m_FloatballView != null) {
			m_MainAC.runOnUiThread(new Runnable() {
            	public void run() {
            		m_FloatballView.setVisibility(View.VISIBLE);
            	}
        	});
		}
	}
	
	public void hideCircleView() {
		if (m_MainAC != null && m_FloatballView != null) {
			m_MainAC.runOnUiThread(new Runnable() {
            	public void run() {
            		m_FloatballView.setVisibility(View.INVISIBLE);
            	}
        	});
		}
	}
	
	/**
	 * Moves the view to absolute x and y within its parent, easing in and out over _nDuration ms.
	 * A null view is ignored.
	 */
	public void setTraslate(View _view, float _nPosX, float _nPosY, long _nDuration) {
		if (_view != null) {
			_view.animate()
				.x(_nPosX)
				.y(_nPosY)
				.setDuration(_nDuration)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.start();
		}
	}
	
	// After a delay, fade the ball and dock it half-hidden at the nearer screen edge
	void setFloatballAnim() {
		// Needs both the animator and the handler, which the constructor creates together when the
		// mode isn't NONE. A mode value other than DEFAULT or ONLYBALL posts nothing.
		if (m_kAnim != null) {
        	if (m_nAnimMode == ANIM_MODE_DEFAULT || m_nAnimMode == ANIM_MODE_ONLYBALL) {
        		if (m_FloatballHandler != null) {
    				cancelFloatballAnim();
    				m_FloatballRunnable = new Runnable() {
    		        	public void run() {
    		        		// Runs 2000 ms after posting: the ball goes to half alpha and slides
    		        		// over 200 ms to the nearer side, keeping its y.
    		        		m_FloatBtn.setAlpha(0.5f);
    		        		int nScreenW = m_RootView.getMeasuredWidth();
    		        		int nBallHW = m_FloatBtn.getMeasuredWidth()/2;
    		        		int nPX = -nBallHW;
    		        		// Example: root width 1080 and ball width 144 give nBallHW 72 and a
    		        		// threshold of 540-72=468. A ball at x=500 docks at 1080-72=1008, and
    		        		// one at x=300 docks at -72. Either way half the ball sits off the
    		        		// edge. x and y are the ball's place in its layout, which fills the
    		        		// root, as the drag and setTraslate use them.
    		        		if (m_FloatBtn.getX() > (nScreenW/2 - nBallHW)) {
    		        			nPX = nScreenW - nBallHW;
    		        		}
    		        		setTraslate(m_FloatBtn, nPX, m_FloatBtn.getY(), 200);
    		        	}
    		        };
    		        // A dock still pending was cancelled above, so m_FloatballRunnable is the only
    		        // one and cancelFloatballAnim can remove it.
    		        m_FloatballHandler.postDelayed(m_FloatballRunnable, 2000);
    			}
        	}
        }
	}
	
	/**
	 * Clearing the field makes a repeat call a no-op.
	 */
	void cancelFloatballAnim() {
		if (m_FloatballHandler != null && m_FloatballRunnable != null) {
			m_FloatballHandler.removeCallbacks(m_FloatballRunnable);
			m_FloatballRunnable = null;
		}
	}
	
	/**
	 * Cancels the dock and clears the XlAnimate animation on the ball. Does nothing when the mode
	 * is NONE, since no animator exists and no dock was posted.
	 */
	void ClearFloatBallAnimate() {
		if (m_kAnim != null) {
			cancelFloatballAnim();
        	m_kAnim.ClearAnim(m_FloatBtn);
        }
	}
}
