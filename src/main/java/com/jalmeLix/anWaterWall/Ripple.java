package com.jalmeLix.anWaterWall;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The water over the bottom third of the canvas, as a height field. A touch raises the water in a
 * disc, the rings spread out and die away, and each frame shows the water picture shifted by the
 * slope of the waves. Still water shows the water picture unchanged.
 */
public class Ripple{
	private int _width;
	private int _height;//height of the water
	private int _top;//the water line, two thirds down the canvas
	private int[] _buf1;//heights now
	private int[] _buf2;//heights one step before
	private int[] _texture;//the water picture
	private int[] _pixels;
	private Bitmap _waterImage;
	private Bitmap _backimg;
	private int _riprad;
	private int _riptime;
	private int _daoying;
	
	public void initRipple(int width,int height){
		_width=width;
		_top=height*2/3;
		_height=height-_top;
		_buf1=new int[_width*_height];
		_buf2=new int[_width*_height];
		_pixels=new int[_width*_height];
		_waterImage=Bitmap.createBitmap(_width,_height,Bitmap.Config.ARGB_8888);
	}
	/**
	 * Builds the water picture from a canvas-sized background. With reflection style 1, the row k
	 * rows below the water line shows the row k rows above it; with style 0, the picture's own row.
	 */
	public void updatebackimg(Bitmap bitmap){
		if(bitmap==null)
			return;
		_backimg=bitmap;
		int[] texture=new int[_width*_height];
		for(int k=0;k<_height;k++){
			int row=(_daoying==1)?_top-1-k:_top+k;
			bitmap.getPixels(texture,k*_width,_width,0,row,_width,1);
		}
		_texture=texture;
	}
	public void setDaoyingOnly(int ndaoying){
		_daoying=ndaoying;
	}
	public void setDaoying(int ndaoying){
		_daoying=ndaoying;
		updatebackimg(_backimg);
	}
	public void setRiprad(int radius){
		_riprad=radius;
	}
	/**
	 * Wave steps per frame: a larger value makes the rings travel faster.
	 */
	public void setRiptime(int ntime){
		_riptime=ntime;
	}
	/**
	 * Raises the water in a disc of radius _riprad around x, y (y from the water line). The
	 * border of the water stays still.
	 */
	public void disturb(int x,int y){
		for(int j=Math.max(y-_riprad,1);j<=y+_riprad&&j<_height-1;j++)
			for(int i=Math.max(x-_riprad,1);i<=x+_riprad&&i<_width-1;i++)
				if((i-x)*(i-x)+(j-y)*(j-y)<=_riprad*_riprad)
					_buf1[j*_width+i]+=256;
	}
	private void step(){
		for(int j=1;j<_height-1;j++)
			for(int i=1;i<_width-1;i++){
				int n=j*_width+i;
				int h=((_buf1[n-1]+_buf1[n+1]+_buf1[n-_width]+_buf1[n+_width])>>1)-_buf2[n];
				_buf2[n]=h-(h>>5);//the waves die away
			}
		int[] tmp=_buf1;
		_buf1=_buf2;
		_buf2=tmp;
	}
	public void render(Canvas canvas){
		for(int t=0;t<_riptime;t++)
			step();
		int[] texture=_texture;
		for(int j=0;j<_height;j++)
			for(int i=0;i<_width;i++){
				int n=j*_width+i;
				int x=i;
				int y=j;
				if(j>0&&j<_height-1&&i>0&&i<_width-1){
					x=Math.min(Math.max(i+(_buf1[n-1]-_buf1[n+1])/8,0),_width-1);
					y=Math.min(Math.max(j+(_buf1[n-_width]-_buf1[n+_width])/8,0),_height-1);
				}
				_pixels[n]=texture[y*_width+x];
			}
		_waterImage.setPixels(_pixels,0,_width,0,0,_width,_height);
		canvas.drawBitmap(_waterImage,0,_top,null);
	}
}
