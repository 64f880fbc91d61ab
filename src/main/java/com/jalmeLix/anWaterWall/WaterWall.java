/*
 * Holds the wallpaper's drawing state: the surface, a background bitmap scaled to the canvas, and
 * a _ripple object that renders after it each frame. A WaterWallThread calls render repeatedly.
 * The first frame with a ready canvas records its size, sets up _ripple and only then loads the
 * chosen background, since scaling needs that size. Until then setImgStringOnly, setDefaultImgNum
 * and setUseDefaultImg only record the choice, while setImgString and setDefaultimg load at once
 * and pass the new bitmap to _ripple. initialize must run before any other call, and stop replaces
 * the thread so start can run again on a new surface.
 */
package com.jalmeLix.anWaterWall;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class WaterWall{
	//包含Surface的对象
	private SurfaceHolder _surfaceHolder;
	private Context _context;
	private WaterWallThread _waterwallThread;//线程
	/**
	 * Zero until the first frame with a ready canvas; render uses zero as its signal to set up
	 * _ripple and load the background.
	 */
	private int _canvaswidth;
	private int _canvasheight;
	/**
	 * The bitmap drawn each frame and given to _ripple; it stays null until a loader fills it.
	 */
	private Bitmap _backgroundImage;
	private Bitmap _backgroundImage1;
	private Bitmap _backgroundImage2;
	private Bitmap _backgroundImage3;
	private Ripple _ripple;
	private Bitmap _rippleImage;
	private String _imgString;
	/**
	 * When true the first frame loads the built-in drawable numbered _nImg; when false it loads
	 * the picked path in _imgString.
	 */
	private boolean _usedefaultimg;
	private int _nImg;
	
	public void initialize(Context context,SurfaceHolder surfaceHolder){
		_ripple=new Ripple();
		_surfaceHolder=surfaceHolder;
		_context=context;
		_waterwallThread=new WaterWallThread(this);
		_backgroundImage=null;
		// The text "null" means no picked image. setImgString and setImgStringOnly ignore it.
		_imgString="null";
		_usedefaultimg=true;
		_nImg=1;
	}
	private void loadbackFromUri(){
		// _imgString holds only a media URI path, so the scheme and authority are prepended here.
		Uri uri = Uri.parse("content://media" + _imgString);
		ContentResolver cr = _context.getContentResolver();					
		InputStream in;
		try {
			in = cr.openInputStream(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable =true;
			Bitmap bitmap = BitmapFactory.decodeStream(in,null,opts);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_backgroundImage1 =getZoomBitmap(bitmap,_canvaswidth,_canvasheight);
			bitmap.recycle();
			_backgroundImage.recycle();
			_backgroundImage=_backgroundImage1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads the picked image in two passes over the content URI: the first reads only its size,
	 * the second decodes it downsampled by a power of two, and the result is then stretched to
	 * exactly the canvas size.
	 */
	private void loadbackFromUri2(){

		Uri uri = Uri.parse("content://media" + _imgString);
		ContentResolver cr = _context.getContentResolver();					
		InputStream in;
		try {
			
			in = cr.openInputStream(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.inJustDecodeBounds = true;  
		    BitmapFactory.decodeStream(in,null,opts);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Example: a 4000x3000 image on a 1080x1920 canvas. 4000 exceeds 2160, so ratio
			// becomes 2; then 2000 and 1500 fit within 2160 and 3840, and the loop stops at 2.
			int mWidth=opts.outWidth;
			int mHeight=opts.outHeight;
			int sWidth=_canvaswidth;
			int sHeight=_canvasheight;
			int ratio=1;
			
			// 采样比例取2的幂，使图片不超过画布的两倍
			while((mWidth/ratio > sWidth*2) || (mHeight/ratio > sHeight*2)){
				ratio*=2;
			}

			BitmapFactory.Options opts2 = new BitmapFactory.Options();
			opts2.inSampleSize = ratio;
			
			in = cr.openInputStream(uri);
			Bitmap bitmap1 = BitmapFactory.decodeStream(in,null,opts2);
			
			
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// On decode failure, the previous background is kept. This may run on the render thread,
			// so the message is shown from the main thread.
			if(bitmap1 == null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(_context, "Head is not set successful,Decode bitmap failure", 2000).show();
					}
				});
				return ;
			}
			int bmpWidth = bitmap1.getWidth();
			int bmpHeight = bitmap1.getHeight();
			// An exact fit needs no scaling, so the decoded bitmap replaces the old one directly.
			if(sWidth==bmpWidth&&sHeight==bmpHeight){
				if(_backgroundImage!=null)
					_backgroundImage.recycle();
				_backgroundImage=bitmap1;
				return;	
			}
			
			// Width and height scale separately, so the aspect ratio is not kept; the 2000x1500
			// bitmap above gets factors 0.54 and 1.28.
			float scaleWidth=((float) sWidth)/bmpWidth;
			float scaleHeight=((float) sHeight)/bmpHeight;
			Matrix matrix=new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
		    Bitmap resizeBitmap=Bitmap.createBitmap(bitmap1,0,0,bmpWidth,bmpHeight,matrix,false);
			bitmap1.recycle();
			if(_backgroundImage!=null)
				_backgroundImage.recycle();
			_backgroundImage=resizeBitmap;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	private byte[] bitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
	/**
	 * Values 1 to 4 each choose one built-in drawable; any other value, zero and negatives
	 * included, falls to the fifth.
	 */
	private void loaddefaultback(int nimg){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable =true;
		Bitmap bitmap = null;
		if(nimg==1)
			bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.fengye,options);
		else if(nimg==2)
			bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.haitun,options);
		else if(nimg==3)
			bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.liren,options);
		else if(nimg==4)
			bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.douniang,options);
		else
			bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.tonghua,options);
		int thiswid = bitmap.getWidth();
		int thishei = bitmap.getHeight();
		// A drawable already at canvas size is used as it is, with no scaled copy.
		if(thiswid==_canvaswidth&&thishei==_canvasheight){
			_backgroundImage=bitmap;
			return ;
		}
		_backgroundImage =getZoomBitmap(bitmap,_canvaswidth,_canvasheight);
		bitmap.recycle();
	}
	private void loadback(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable =true;
		Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.liren,options);
		int thiswid = bitmap.getWidth();
		int thishei = bitmap.getHeight();
		if(thiswid==_canvaswidth&&thishei==_canvasheight){
			_backgroundImage1=bitmap;
		} else {
			_backgroundImage1 =getZoomBitmap(bitmap,_canvaswidth,_canvasheight);
			bitmap.recycle();
		}
		
		_backgroundImage=_backgroundImage1;
	}
	/**
	 * Stretches bmpOrg to exactly w by h with separate x and y factors and filtering on; the
	 * source bitmap is left for the caller to recycle.
	 */
	private Bitmap getZoomBitmap(Bitmap bmpOrg,int w,int h) {
		int width = bmpOrg.getWidth();
		int height =bmpOrg.getHeight();
		float sw = ((float) w)/width;
		float sh =((float) h)/height;
		Matrix matrix = new Matrix();		
		matrix.postScale(sw,sh);
		return Bitmap.createBitmap(bmpOrg,0,0,width,height,matrix,true);
	}
	public void render(){
		Canvas canvas=null;
		try{
			canvas=_surfaceHolder.lockCanvas(null);
			if(canvas==null)//the surface is not ready: skip this frame
				return;
			if(_canvaswidth==0){//first frame: take the canvas size and load the images
				_canvaswidth=canvas.getWidth();
				_canvasheight=canvas.getHeight();
				_ripple.initRipple(_canvaswidth,_canvasheight);
				// The recorded choice is applied here. If the picked path gives no bitmap,
				// built-in image 3 is used instead.
				if(_usedefaultimg==true)
					setDefaultimg(_nImg);
				else
				{
					setImgString(_imgString);
					if(_backgroundImage==null)//No image is loaded from UriString
						setDefaultimg(3);
				}
			}
            synchronized (_surfaceHolder) {
                    onDraw(canvas);
            }
		}
		finally{
			if (canvas != null) {
                _surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	public void doTouchEvent(MotionEvent event) {
        int posx=(int) event.getX();
        // Only the bottom third reacts. Example: on a 1200-pixel canvas a touch at y 1000 gives
        // posy 200 and disturbs, while y 700 gives -100 and is ignored.
        int posy=(int) event.getY()- _canvasheight*2/3;
        if((_canvaswidth>0)&&(posy>0))
        	_ripple.disturb(posx, posy);
    }
	protected void onDraw(Canvas canvas) {
		renderBackGround(canvas);
		_ripple.render(canvas);
		
    }
	public void pausedo(){
		_waterwallThread.pausePainting();
	}
	public void resumedo(){
		_waterwallThread.resumePainting();
	}
	public void start(){
		_waterwallThread.switchOn();
	}
	public void stop() {
        boolean retry = true;
        _waterwallThread.switchOff();
        // join is retried until it completes, so an interrupt cannot let stop return while the old
        // thread may still be rendering.
        while (retry) {
                try {
                        _waterwallThread.join();
                        retry = false;
                } catch (InterruptedException e) {
                }
        }
        // A thread runs only once, so a new surface gets a new one.
        _waterwallThread=new WaterWallThread(this);
	}
	private void renderBackGround(Canvas canvas){
		// Drawn at the origin, the bitmap covers the whole canvas because every loader scales it
		// to the canvas size.
		canvas.drawBitmap(_backgroundImage, 0, 0, null);
		
	}
	public void setImgString(String str){
		if(!str.equals("null")){
			_imgString=str;
			loadbackFromUri2();
			_ripple.updatebackimg(_backgroundImage);
		}
	}
	public void setDefaultimg(int nimg){
		loaddefaultback(nimg);
		_ripple.updatebackimg(_backgroundImage);
	}
	public void setRiprad(int radius){
		_ripple.setRiprad(radius);
	}
	public void setRiptime(int ntime){
		_ripple.setRiptime(ntime);
	}
	public void setDaoyingOnly(int ndaoying){
		_ripple.setDaoyingOnly(ndaoying);
	}
	public void setDaoying(int ndaoying){
		_ripple.setDaoying(ndaoying);
	}
	public void setUseDefaultImg(boolean bUse){
		_usedefaultimg=bUse;
	}
	public void setDefaultImgNum(int nimg){
		_nImg=nimg;
	}
	public void setImgStringOnly(String str){
		if(!str.equals("null")){
			_imgString=str;
		}
	}
	
}
