/*
 * Shows a video in an overlay built over the host Activity's content view, with an optional skip
 * button, optional animated image decorations and a progress bar, and reports the end of playback
 * to a listener. Play checks m_bIsPlaying, then initVideoView posts a UI-thread runnable that
 * builds the layout, player listeners and decorations, and StartVideo posts a second runnable that
 * sets the URI and starts playback. Both go through runOnUiThread in that order, so the view
 * exists before it is started. Completion, error, the skip button, a tap or the alpha image lead
 * to Stop, which clears the flag, posts the teardown and sends VIDEO_EVENT_FINISH. Pause and
 * Resume share the saved position field, and the animation mode is read once per instance from an
 * integer resource.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class XlPlayVideo 
{
	static final String TAG = "XlPlayVideo";
	/**
	 * Event name passed to the listener when the overlay is torn down, whether playback ended,
	 * failed or was skipped.
	 */
	public static final String VIDEO_EVENT_FINISH="video_finish";
	
	/**
	 * Set once in the constructor; getInstance makes a new instance for another Activity.
	 */
	Activity		m_MainAC		= null;
	RelativeLayout 	m_VideoLayout	= null;
	/**
	 * Parent the overlay is added to and removed from; chosen once in the constructor.
	 */
	ViewGroup 		m_RootView		= null;
		
	CustomVideoView				m_VideoView		= null;
	
	ImageButton			m_Skipbtn	= null;
	DisplayMetrics 		m_Metrics;
	/**
	 * Sizes of each animated image in dp; they are multiplied by display density, so 80 x 40
	 * becomes 160 x 80 pixels at density 2.0.
	 */
	final int 			ANIM_UI_WIDTH = 80;
	final int 			ANIM_UI_HEIGHT = 40;
	final int 			SKIP_BTN_WIDTH = 90;
	final int 			SKIP_BTN_HEIGHT = 40;
	ImageView  			m_TraslateView	= null;
	ImageView  			m_ScaleView		= null;
	ImageView  			m_RotateView	= null;
	ImageView  			m_AlphaView		= null;
	ImageView  			m_SpriteView	= null;
	ProgressBar 		m_ProgressBar	= null;
	private XlAnimate 	m_anim = null;	
	private int 		m_nProgressCount = 0;
	/**
	 * One of the ANIM_MODE constants, read from the integer resource; any other value, including
	 * the default 0, adds no decorations.
	 */
	int 				m_nAnimMode 	= 0;
	
	/**
	 * Playback position in milliseconds, saved by Pause and used by Resume; StartVideo resets it
	 * to 0.
	 */
	int 				position 		= 0;
	/**
	 * Guards against a second Play and a double Stop; it is set and cleared on the caller's
	 * thread, before the matching UI runnable runs.
	 */
	boolean 			m_bIsPlaying 	= false;
	boolean 			m_bAnimateEnable 	= false;
	
	/**
	 * Current shared instance; Stop notifies through this instance's listener.
	 */
	static XlPlayVideo 	m_Inst = null;
	
	public static final int ANIM_MODE_NONE = 0;
	public static final int ANIM_MODE_PATCH = 1;
    public static final int ANIM_MODE_TOUCHSTART = 2;
    
    OnEventListener 	m_OnEventListener=null;
    public interface OnEventListener {
        void onEventCall(String eventName, String... params);
    }
        
	public XlPlayVideo(Activity _ac)
	{
		m_MainAC = _ac;				
		// Prefers the parent view set on XlAccountAPI, falling back to the Activity's content
		// frame.
		m_RootView = XlAccountAPI.m_ParentView;
		if(m_RootView == null)
			m_RootView = (ViewGroup) _ac.findViewById(android.R.id.content);
		// A result of 0 means no such resource, so the mode stays ANIM_MODE_NONE.
		int nAnimID = XlUtil.GetResourseIdByName(m_MainAC, "integer", "xlplayvideo_anim");
		if(nAnimID != 0)
		{
			m_nAnimMode = m_MainAC.getResources().getInteger(nAnimID);
			Log.d(TAG, "xlplayvideo_anim mode " + m_nAnimMode);
		}
	}
	
	public void setOnEventListener(OnEventListener _onEventListener) {
        this.m_OnEventListener = _onEventListener;
    }
	/**
	 * Does nothing when no listener is set; params may be empty, as for VIDEO_EVENT_FINISH.
	 */
	void notifyOnEventListener(String _kEvent, String... params) 
	{
		if (this.m_OnEventListener == null)
			return;
		this.m_OnEventListener.onEventCall(_kEvent, params);
	}
	
	/**
	 * Not synchronized; another Activity, as after the host activity is recreated, gets a new
	 * instance.
	 */
	static public XlPlayVideo getInstance(Activity _ac)
	{
		if (m_Inst == null || m_Inst.m_MainAC != _ac)
		{
			m_Inst = new XlPlayVideo(_ac);
		}
		return m_Inst;
	}
	
	/**
	 * Refreshes m_Metrics from the default display each time a video view is built, so density and
	 * screen size follow the current display; every dp-to-pixel conversion and the progress bar
	 * position read from it.
	 */
	void getMetrics() 
	{
		if (m_Metrics == null)
			m_Metrics = new DisplayMetrics();
		
		WindowManager wm = (WindowManager) m_MainAC.getSystemService(Context.WINDOW_SERVICE);  
        @SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();  
        display.getMetrics(m_Metrics);  
        Log.d(TAG, "density:" + m_Metrics.density);
	}	
	
	/**
	 * Coordinates and size are in pixels, or MATCH_PARENT for full screen; the views are built in
	 * a posted runnable, so when called from a worker thread they do not exist yet when this
	 * returns.
	 */
	void  initVideoView(final int _nX, final int _nY, final int _nWidth, final int _nHeight, final boolean _bCanTouchSkip,final boolean _loop)
	{
		if (m_MainAC == null)
			return;

		// Metrics are filled here, before the runnable, because the skip button and InitAnimate
		// read density from them.
		getMetrics();
		Log.d(TAG, "initVideoView skip: " + _bCanTouchSkip);
		m_MainAC.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_VideoLayout = new RelativeLayout(m_MainAC);
				FrameLayout.LayoutParams  params = new FrameLayout.LayoutParams (_nWidth, _nHeight);
				m_VideoLayout.setLayoutParams(params);
				m_VideoLayout.setX(_nX);
				m_VideoLayout.setY(_nY);
				m_VideoLayout.setClipChildren(false);
				Log.d(TAG, String.format("video screen: (%f, %f) (%d, %d)", m_VideoLayout.getX(), m_VideoLayout.getY(), _nWidth, _nHeight));

				m_VideoView = new CustomVideoView(m_MainAC);
				// Places the video surface above the window's own content; both calls are made
				// before the view is attached.
				m_VideoView.setZOrderOnTop(true);    
				m_VideoView.setZOrderMediaOverlay(true);
				m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						// With looping on, MediaPlayer does not report completion, so the overlay
						// closes only through skip, tap, error or an explicit Stop.
						if(_loop){
							mp.setLooping(true);
						}
					}
				});
				m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{  
		            @Override  
		            public void onCompletion(MediaPlayer mp){  
		                Log.d(TAG, "video onCompletion!");
		                if( mp!=null){
		                	// The reset happens at once, while the view's teardown waits for the
		                	// runnable that Stop posts.
		                	mp.reset();
		                }
		                
		                Stop();
		            }  
		        });
				
				m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						Log.e(TAG, String.format("video onError! what: %d extra: %d", what, extra));
						
						if( mp!=null){
							mp.reset();
						}
						Stop();
						
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener.
						return true;
					}
					
				});
				if (_bCanTouchSkip)
				{
					// Without this drawable no button is made, and the touch listener below then
					// lets a tap on the video skip instead.
					int imgID = XlUtil.GetResourseIdByName(m_MainAC, "drawable", "pv_skip");
					if (imgID != 0)
					{
						m_Skipbtn = new ImageButton(m_MainAC);
						m_Skipbtn.setBackgroundResource(imgID);
						m_Skipbtn.setScaleType(ImageView.ScaleType.FIT_XY);
						// At density 2.0 the button is 180 x 80 pixels, 40 pixels from the right
						// edge and 4 from the top.
						int h = (int) (XlPlayVideo.this.SKIP_BTN_HEIGHT * m_Metrics.density);
						int w = (int) (XlPlayVideo.this.SKIP_BTN_WIDTH * m_Metrics.density);
						RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams (w, h);
						layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						layoutparams.rightMargin = (int) (20 * m_Metrics.density);
						layoutparams.topMargin = (int) (2 * m_Metrics.density);
						m_Skipbtn.setLayoutParams(layoutparams);
						m_Skipbtn.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Log.d(TAG, "video skip click!");
								Stop();
							}
						});
					}
					else
						Log.d(TAG, "skip img not found: drawable/pv_skip.png");
				}
				m_VideoView.setOnTouchListener(new View.OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent me)
					{
						 // Always returns true, so the view consumes every touch; only ACTION_UP
						 // acts.
						 switch (me.getAction())
						 {
                            case MotionEvent.ACTION_DOWN:
                            	
                                break;
                            case MotionEvent.ACTION_UP:
                            	// With touch skipping off, the touch is still consumed and nothing
                            	// happens.
                            	if (!_bCanTouchSkip) 
                            		return true;
                            	
                            	// a tap on the video skips only when there is no skip button
                            	if (m_Skipbtn == null) 
                            		Stop();                            	
                                break;
                            case MotionEvent.ACTION_MOVE:
                                break;
                            default:
                                break;
                        }
                        return true;
					}					
				});	

				// The skip button is added after the video view, so it comes later in the layout's
				// drawing order.
				m_VideoLayout.addView(m_VideoView);
				if (m_Skipbtn != null)
				{	
					m_VideoLayout.addView(m_Skipbtn);					
				}
				m_RootView.addView(m_VideoLayout);
				// Runs here on the UI thread after the layout is attached, so the decorations and
				// the progress Handler are created on the UI thread.
				InitAnimate();
			}
		});
	}
	
	public void Play(final String _kFile, final boolean _bCanTouchSkip,final boolean _loop)
	{
		if (m_bIsPlaying)
			Log.d(TAG, "video isPlaying!");		
		else
		{
			// Full-screen form: origin 0,0 and MATCH_PARENT in both directions.
			initVideoView(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, _bCanTouchSkip,_loop);
			StartVideo(_kFile);
		}
	}
	
	public void Play(final String _kFile, final boolean _bCanTouchSkip,final boolean _loop, 
									final int _nX, final int _nY, final int _nWidth, final int _nHeight)
	{
		if (m_bIsPlaying)
			Log.d(TAG, "video isPlaying!");		
		else
		{
			initVideoView(_nX, _nY, _nWidth, _nHeight, _bCanTouchSkip, _loop);
			StartVideo(_kFile);
		}
	}	
	
	void StartVideo(final String _kFile)
	{
		// Set on the caller's thread, so a second Play before the runnables run is ignored.
		m_bIsPlaying = true;
		// Posted after initVideoView's runnable, so m_VideoView is already built when this runs.
		m_MainAC.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				Log.d(TAG, "video start: " + _kFile);
				Uri video_path = Uri.parse(_kFile);
				m_VideoView.setVideoURI(video_path);
				position = 0;
				// Each video starts from the beginning; Resume later seeks to the position Pause
				// saved.
				m_VideoView.seekTo(position);
				m_VideoView.start(); 	
			}			
		});
		
	}
	/**
	 * The UI runnable tears down the views and sends VIDEO_EVENT_FINISH. m_bIsPlaying is cleared
	 * before the runnable is posted, so a second Stop before it runs posts no second teardown.
	 */
	public void Stop()
	{
		if (m_bIsPlaying)
		{
			m_bIsPlaying = false;
			m_MainAC.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					Log.d(TAG, "Stop");
					// Stops playback, detaches the children and then the layout, and finally drops
					// the references, so Pause and Resume afterwards see a null view.
					m_VideoView.stopPlayback();
					m_VideoLayout.removeAllViews();
					m_RootView.removeView(m_VideoLayout);
					m_VideoView = null;
					m_VideoLayout = null;
					m_Skipbtn = null;
					
					// Resetting the count lets a later patch-mode video start its progress at 0.
					m_nProgressCount = 0;
					if(m_Inst!=null){
						// Sent after the views are removed and the flag is cleared, so a listener
						// that calls Play again builds a fresh overlay.
						m_Inst.notifyOnEventListener(VIDEO_EVENT_FINISH);
					}
					
				}
			});
			
		}
		else
			Log.d(TAG, "No video is playing");
	}
	
	/**
	 * Called on the caller's thread, not posted to the UI thread; the saved position is reused by
	 * Resume. A Play from another thread may not have built the view yet.
	 */
	public void Pause()
	{
		if (m_bIsPlaying && m_VideoView != null)
		{
			m_VideoView.pause();
			// The position is read after pausing, so it matches where playback stopped.
			position = m_VideoView.getCurrentPosition();
			Log.d(TAG, "video pause!");
		}
	}
	public void Resume()
	{
		if (m_bIsPlaying && m_VideoView != null)
		{
			// Without an earlier Pause, position is still 0 from StartVideo, so Resume restarts
			// from the beginning.
			m_VideoView.seekTo(position);
			m_VideoView.start(); 
			Log.d(TAG, "video resume!");
		}		
	}
	
	public void SetVideoAnimateEnable(final boolean _bAnimateEnable)
	{
		Log.d(TAG, "SetVideoAnimateEnable");
		m_bAnimateEnable = _bAnimateEnable;
	}
	
	/**
	 * In patch mode the progress task reposts itself before each update, every second until Stop
	 * takes down its layout; the count is capped at 100 and reset to 0 by Stop.
	 */
	void InitAnimate()
	{
		m_anim = XlAnimate.getInstance();
		
		if(m_nAnimMode==ANIM_MODE_PATCH)
		{
			Log.d(TAG, "InitAnimate patch mode");
			
			addTranslateBtn();
			addScaleBtn();
			addSpriteBtn();
			addRotateBtn();
			
			// The bar is 200 x 20 dp, centred horizontally on the screen and 20 pixels above its
			// bottom; at density 2.0 on a 1080 x 1920 screen that is 400 x 40 pixels at x 340, y
			// 1860.
			int nWidth = (int) (200 * m_Metrics.density);
			int nHeight = (int) (20 * m_Metrics.density);
			int nX = m_Metrics.widthPixels / 2 - nWidth / 2;
			int nY = m_Metrics.heightPixels - nHeight - 20;
			m_ProgressBar = m_anim.SetProgressBar(m_MainAC, m_VideoLayout, nX, nY, nWidth, nHeight);
			
			// advance the progress bar once per second
			final Handler handler = new Handler();
			final RelativeLayout kLayout = m_VideoLayout;
			final Runnable task_progress = new Runnable() 
			{
			    public void run() 
			    {
			    	// Once Stop nulls m_VideoLayout or a new Play replaces it, the captured layout
			    	// no longer matches and the task ends without reposting.
			    	if (kLayout != m_VideoLayout)
			    		return;
			    	try
					{
			    		// Reposting before the update keeps the timer going even if the update
			    		// throws.
			    		handler.postDelayed(this, 1000); 
				    	updateProgressCount();
					} catch (Exception e) {
							e.printStackTrace();
					}		               
			    }
			};
			handler.postDelayed(task_progress, 1000); 
		}
		else if(m_nAnimMode==ANIM_MODE_TOUCHSTART){
			
			Log.d(TAG, "InitAnimate touch to start mode");
			
			addTranslateBtn();
			addScaleBtn();
			addSpriteBtn();
			addRotateBtn();
			// Only touch-to-start mode adds the alpha image, whose click closes the video; this
			// mode has no progress bar.
			addAlphaBtn();
		}
	}
	
	
	public void SetProgress(final int _progress)
	{
		// Does nothing until patch mode has created a bar.
		if (m_ProgressBar != null)
			m_ProgressBar.setProgress(_progress);			
	}
	
	void addAlphaBtn()
	{
		try 
		{
			// The view is created before the asset is opened, so if the open fails the field holds
			// a view that is never added to the layout; the scale, rotate and translate images
			// follow the same order.
			m_AlphaView = new ImageView(m_MainAC);				
			InputStream in = m_MainAC.getAssets().open("runingcat_png/sprite_1.png");
			Drawable d = Drawable.createFromStream(in, null);
			in.close();
			m_AlphaView.setBackground(d);
			m_AlphaView.setScaleType(ImageView.ScaleType.FIT_XY);
			int w = (int) (ANIM_UI_WIDTH * m_Metrics.density);
			int h = (int) (ANIM_UI_HEIGHT * m_Metrics.density);
			RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams (w, h);
			layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutparams.bottomMargin = (int) (10 * m_Metrics.density);
			m_AlphaView.setLayoutParams(layoutparams);
			m_anim.SetAlphaAnim(m_AlphaView, 0.5f, 500);
			
			m_VideoLayout.addView(m_AlphaView);
			m_AlphaView.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Stop();
				}
			});
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	void addSpriteBtn()
	{		
		m_SpriteView = new ImageView(m_MainAC);
		int h = (int) (ANIM_UI_HEIGHT * m_Metrics.density);
		int w = (int) (ANIM_UI_WIDTH * m_Metrics.density);
		RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams (w, h);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutparams.leftMargin = (int) (10 * m_Metrics.density);
		layoutparams.topMargin = (int) (10 * m_Metrics.density);
		m_SpriteView.setLayoutParams(layoutparams);			
		// This image's frames come from the asset folder through XlAnimate rather than from one
		// file, and it has no try block of its own.
		m_anim.SetFrameAnimByAssets(m_MainAC, m_SpriteView, "runingcat_png");
		m_SpriteView.setScaleType(ImageView.ScaleType.FIT_XY);
		m_VideoLayout.addView(m_SpriteView);	
	}
	
	void addScaleBtn()
	{
		try 
		{
			m_ScaleView = new ImageView(m_MainAC);

			InputStream in = m_MainAC.getAssets().open("runingcat_png/sprite_1.png");
			Drawable d = Drawable.createFromStream(in, null);
			in.close();
			m_ScaleView.setBackground(d);
			m_ScaleView.setScaleType(ImageView.ScaleType.FIT_XY);
			int h = (int) (ANIM_UI_HEIGHT * m_Metrics.density);
			int w = (int) (ANIM_UI_WIDTH * m_Metrics.density);
			RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams (w, h);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutparams.leftMargin = (int) (10 * m_Metrics.density);
			layoutparams.bottomMargin = (int) (10 * m_Metrics.density);
			m_ScaleView.setLayoutParams(layoutparams);				
			m_anim.SetScaleAnim(m_ScaleView, 0.8f, 0.8f, 1000);				
			m_VideoLayout.addView(m_ScaleView);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	void addRotateBtn()
	{
		try 
		{
			m_RotateView = new ImageView(m_MainAC);
			InputStream in = m_MainAC.getAssets().open("runingcat_png/sprite_1.png");
			Drawable d = Drawable.createFromStream(in, null);
			in.close();
			m_RotateView.setBackground(d);
			m_RotateView.setScaleType(ImageView.ScaleType.FIT_XY);
			int h = (int) (ANIM_UI_HEIGHT * m_Metrics.density);
			int w = (int) (ANIM_UI_WIDTH * m_Metrics.density);
			RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams (w, h);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutparams.rightMargin = (int) (10 * m_Metrics.density);
			layoutparams.bottomMargin = (int) (25 * m_Metrics.density);
			m_RotateView.setLayoutParams(layoutparams);				
			m_anim.SetRotateAnim(m_RotateView, 2000);				
			m_VideoLayout.addView(m_RotateView);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	void addTranslateBtn()
	{
		try 
		{
			m_TraslateView = new ImageView(m_MainAC);

			InputStream in = m_MainAC.getAssets().open("runingcat_png/sprite_1.png");
			Drawable d = Drawable.createFromStream(in, null);
			in.close();
			m_TraslateView.setBackground(d);
			m_TraslateView.setScaleType(ImageView.ScaleType.FIT_XY);
			int h = (int) (ANIM_UI_HEIGHT * m_Metrics.density);
			int w = (int) (ANIM_UI_WIDTH * m_Metrics.density);
			RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams (w, h);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutparams.topMargin = (int) (10 * m_Metrics.density);
			layoutparams.rightMargin = (int) (10 * m_Metrics.density);
			m_TraslateView.setLayoutParams(layoutparams);				
			m_VideoLayout.addView(m_TraslateView);				
			m_anim.SetTraslateAnim(m_TraslateView, 0, 20, 600);				
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Advances by one per call and stops at 100, so with one call per second the bar fills in 100
	 * seconds and then stays full.
	 */
	private void updateProgressCount()
	{
		if(m_nProgressCount < 100)
		{
			m_nProgressCount += 1;					
		}
		SetProgress(m_nProgressCount);
	}

}
