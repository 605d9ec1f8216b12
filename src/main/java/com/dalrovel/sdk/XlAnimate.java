/*
 * Singleton helpers that start animations on views: endless alpha, translate, rotate and scale
 * loops built in code, XML animations and frame animations loaded from resources or from asset
 * images, plus a horizontal progress bar with a percentage label. Each Set method returns without
 * doing anything when it gets a null view or Activity. Asset frames are ordered by
 * CFileNameCompare, which reads the number at the end of each file name. SetProgressBar keeps the
 * bar and label in fields, so each call replaces the ones the label override updates.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class XlAnimate {
	static final String TAG = "XlAnimate";
	static XlAnimate m_Inst = null;
	public static XlAnimate getInstance(){
		if(m_Inst == null){
			m_Inst = new XlAnimate();
		}
		return m_Inst;
	}
	
	public void SetAlphaAnim(View _view, float _nToAlpha, long _nDuration){
		if(_view == null)return;
		
		// Fades from fully opaque to _nToAlpha and back forever; _nDuration is the length of one
		// leg.
		Animation anim = new AlphaAnimation(1f, _nToAlpha);
		anim.setDuration(_nDuration);
		anim.setStartOffset(0);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());  
		_view.startAnimation(anim);
	}
	
	public void SetTraslateAnim(View _view, float _nOffsetX, float _nOffsetY, long _nDuration){
		if(_view == null)return;
		// Offsets are in pixels from the view's laid-out position; an offset of 10 moves the view
		// back and forth between -10 and +10.
		Animation anim = new TranslateAnimation(
				Animation.ABSOLUTE, 
				-_nOffsetX, 
				Animation.ABSOLUTE, 
				_nOffsetX,
				Animation.ABSOLUTE, 
				-_nOffsetY, 
				Animation.ABSOLUTE, 
				_nOffsetY);

		anim.setDuration(_nDuration);
		anim.setStartOffset(0);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		_view.startAnimation(anim);
	}
	
	public void SetRotateAnim(View _view, long _nDuration){
		if(_view == null)return;
		// One full turn about the view's centre, restarting each time; the linear interpolator
		// keeps the speed even across turns.
		Animation anim = new RotateAnimation(
								0,  
								360,  
								Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF,  
								0.5f
								);
		anim.setDuration(_nDuration);  
		anim.setStartOffset(0);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		anim.setInterpolator(new LinearInterpolator());
		_view.startAnimation(anim);
	}
	
	public void SetScaleAnim(View _view, float _fScaleX, float _fScaleY, long _nDuration){
		if(_view == null)return;
		// Grows or shrinks about the centre from normal size to the given factors and back, with
		// the default interpolator.
		Animation anim = new ScaleAnimation(
				1,
                _fScaleX,
                1,
                _fScaleY,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(_nDuration);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		_view.startAnimation(anim);
	}
	
	public void SetFrameAnimByAssets(Activity _ac, ImageView _view, String _path){
		if(_ac == null || _view == null)return;
		AnimationDrawable animationDrawable = new AnimationDrawable();
		// one-shot问true则只播放一次，false则循环播放  
		AssetManager assetManager = _ac.getAssets(); 
		String []filelist;
		try {
			// Lists only the entry names directly under _path, so each name is joined to _path
			// below before opening.
			filelist = assetManager.list(_path);
			if(filelist.length == 0){
				Log.e(TAG, "not file under " + _path);
				return;
			}
			// Frames play in the order added, so sorting here sets the playback order.
			Arrays.sort(filelist, new CFileNameCompare());
			for(int i = 0; i<filelist.length; i++){
				InputStream buf = assetManager.open(_path + "/" + filelist[i]);  
	            Bitmap bitmap = BitmapFactory.decodeStream(buf);  
	            buf.close();
	            Drawable drawable = new BitmapDrawable(_ac.getResources(), bitmap);  
	            animationDrawable.addFrame(drawable, 100);  // 按照上面的添加顺序播放1帧100ms  
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Anim resource not found at path: " + _path);
		}
		animationDrawable.setOneShot(false);  
		_view.setImageDrawable(animationDrawable);  
		animationDrawable.start();
	}
	
	public void SetFrameAnimByXml(Activity _ac, ImageView _view, String _XmlName){
		if(_ac == null || _view == null)return;
		// A result of 0 means the resource was not found, and the view is left as it was.
		int resid = XlUtil.GetResourseIdByName(_ac, "anim", _XmlName);
		if(resid != 0){
			_view.setImageResource(resid);
			// The cast needs the named resource to be an animation-list drawable.
			AnimationDrawable animationDrawable = (AnimationDrawable) _view.getDrawable(); 
			animationDrawable.start();
		}
	}
	
	public void SetAnimByXml(Activity _ac, View _view, String _animName){
		if(_ac == null || _view == null)return;
		int animid = XlUtil.GetResourseIdByName(_ac, "anim", _animName);  
        if(animid == 0){  
            Log.e(TAG, "Anim resource " + _animName + " not found");  
        }else {  
            Animation anim = AnimationUtils.loadAnimation(_ac, animid);  
            _view.startAnimation(anim);  
        }  
	}
	
	private class CFileNameCompare implements Comparator<String> {

		@Override
		public int compare(String s1, String s2) {
			// Takes the text between the last underscore and the last dot, so "walk_2.png" gives
			// "2" and "walk_10.png" gives "10".
			String s1tmp = s1.substring(s1.lastIndexOf("_")+1, s1.lastIndexOf("."));
			String s2tmp = s2.substring(s2.lastIndexOf("_")+1, s2.lastIndexOf("."));
			Log.d(TAG, "CFileNameCompare " + s1 + " " + s2);
			try{
			// Compares as integers, so 2 sorts before 10 unlike plain string order; equal numbers
			// return 1, never 0.
			if(Integer.valueOf(s1tmp) < Integer.valueOf(s2tmp)){
				return -1;
			}else{
				return 1;
			}
			}catch(NumberFormatException e){
				
			}
			// Reached only when a suffix is not an integer; such names compare as equal.
			return 0;
		}
		
	}
	
	ProgressBar m_ProgressBar = null;
	TextView m_ProgressBarText = null;
	/**
	 * _nX and _nY are pixel positions inside _view; the bar fills a wrapping RelativeLayout of
	 * _nWidth by _nHeight.
	 */
	public ProgressBar SetProgressBar(Activity _ac, ViewGroup _view, int _nX, int _nY, int _nWidth, int _nHeight){
		if(_ac == null || _view == null)return null;
		RelativeLayout progressBarLayout = new RelativeLayout(_ac);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_nWidth, _nHeight);
		progressBarLayout.setLayoutParams(layoutParams);
		progressBarLayout.setX(_nX);
		progressBarLayout.setY(_nY);
		m_ProgressBar = new ProgressBar(_ac, null, android.R.attr.progressBarStyleHorizontal){
			@Override  
			public void setProgress(int _progress) {  
				super.setProgress(_progress);  
				// The check matters while the new bar is being set up: the label field is null on
				// the first call, or still holds the previous call's label.
				if(m_ProgressBarText != null)
				{
					m_ProgressBarText.setText(_progress + "%"); //更新进度  
				}
			}    
		};
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,  // 宽度充满
		        RelativeLayout.LayoutParams.MATCH_PARENT  // 高度充满
		);
		m_ProgressBar.setLayoutParams(progressBarParams);
		m_ProgressBar.setMax(100);
		// This runs before this call's label is created, so the new label gets its own "0%" text
		// below.
		m_ProgressBar.setProgress(0);

		m_ProgressBarText = new TextView(_ac);
		m_ProgressBarText.setText("0%");
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,  // 宽度包裹文本
				RelativeLayout.LayoutParams.WRAP_CONTENT   // 高度包裹文本
		);
		// 将TextView对齐到右侧中央
		textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  // 对齐到右侧
		textParams.addRule(RelativeLayout.CENTER_VERTICAL);     // 在垂直方向居中
		m_ProgressBarText.setLayoutParams(textParams);
		m_ProgressBarText.setTextColor(Color.BLUE);   //设置文本颜色为蓝色。

		// The label is added after the bar, so it is drawn on top of it.
		progressBarLayout.addView(m_ProgressBar);
		progressBarLayout.addView(m_ProgressBarText);
		_view.addView(progressBarLayout);
		return m_ProgressBar;
	}
	/**
	 * Stops only animations started with startAnimation; a frame animation running on an
	 * ImageView's drawable keeps playing.
	 */
	public void ClearAnim(View _view){
		if(_view == null)return;
		_view.clearAnimation();
	}
	
}
