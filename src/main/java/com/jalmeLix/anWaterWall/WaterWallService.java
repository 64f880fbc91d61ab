/*
 * Runs the water wallpaper: each engine owns a WaterWall drawn on its surface and listens to the
 * preferences file the settings screens write. The constructor reads every setting, parsing list
 * values from strings, but only records image choices, since nothing loads before the first frame.
 * Surface creation starts the render thread and surface destruction stops it. Visibility changes
 * pause and resume painting, and touches are passed to WaterWall.
 */
package com.jalmeLix.anWaterWall;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class WaterWallService extends WallpaperService{
	public static final String PREFERENCES = "com.jalmeLix.anWaterWall";
	
	@Override
	public Engine onCreateEngine() {
		return(new WaterWallEngine());
	}
	class WaterWallEngine extends Engine
	implements SharedPreferences.OnSharedPreferenceChangeListener{
		private WaterWall _waterwall;
		private SharedPreferences prefs;
		public WaterWallEngine(){
			Log.v("debug", "WaterWallEngine1");
			_waterwall=new WaterWall();
			Log.v("debug", "WaterWallEngine2");
			_waterwall.initialize(getBaseContext(),getSurfaceHolder());
			prefs = WaterWallService.this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			Log.v("debug", "WaterWallEngine");
			//初始化数据
			/*设置渐变curv*/
			_waterwall.setRiprad(Integer.parseInt(prefs.getString("wavesize", "8")));
			/*设置波速*/
			_waterwall.setRiptime(Integer.parseInt(prefs.getString("wavetime", "9")));
			/*设置倒影*/
			_waterwall.setDaoyingOnly(Integer.parseInt(prefs.getString("imgstyle", "1")));
			/*设置图片*/
			_waterwall.setImgStringOnly(prefs.getString("image","null"));
			/*设置默认图片*/
			_waterwall.setDefaultImgNum(Integer.parseInt(prefs.getString("backimage", "3")));
			/*设置是否使用默认图片*/
			_waterwall.setUseDefaultImg(prefs.getBoolean("defaultimg", true));
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Painting runs only while visible; a hidden wallpaper leaves the thread blocked after
			// its current frame.
			if (visible) {
					_waterwall.resumedo();
			} else {
					_waterwall.pausedo();
			}
		}
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height) {		
			super.onSurfaceChanged(holder, format, width, height);			
		}
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			Log.v("debug", "onSurfaceCreated");
			//start() contain about surafaceview and initialize images(get width and height of canvas).
			_waterwall.start();
		}
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			Log.v("debug", "onSurfaceDestroyed");
			_waterwall.stop();
			Log.v("debug", "onSurfaceDestroyed1");
		}
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			_waterwall.doTouchEvent(event);
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
		String key) {
		// A new picked image is loaded at once instead of waiting for the next surface.
		if(key.equals("image")) {
		//设置非默认的图片
		_waterwall.setImgString(prefs.getString("image","null"));
		}
		if(key.equals("backimage")) {
		/*设置默认图片*/
		_waterwall.setDefaultimg(Integer.parseInt(prefs.getString("backimage", "1")));
		//如果使用默认的图片，就保存这个状态到系统中
		SharedPreferences preference=getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putBoolean("defaultimg", true);
		edit.commit();
		}
		/*设置渐变curv*/
		_waterwall.setRiprad(Integer.parseInt(prefs.getString("wavesize", "8")));
		/*设置波速*/
		_waterwall.setRiptime(Integer.parseInt(prefs.getString("wavetime", "9")));
		/*设置倒影*/
		_waterwall.setDaoying(Integer.parseInt(prefs.getString("imgstyle", "1")));
		}
	}
}
