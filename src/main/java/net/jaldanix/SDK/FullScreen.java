/*
 * Shows one video stream full screen on a SurfaceView. Each decoded RGB_565 frame is stretched
 * over the whole surface, optionally with an FPS badge, and a double tap leaves fullscreen. Init
 * must run first: it hides the surface, captures its holder and installs the touch listener.
 * SetSourcePlayView names the PlayView whose FPS is shown and whose decode mode is set back on
 * exit. The class also implements SurfaceHolder by forwarding to the captured holder, so its own
 * lockCanvas and unlockCanvasAndPost draw on that surface. A double tap hides the surface and
 * resumes and shows every PlayView in the SDK's list.
 */
package net.jaldanix.SDK;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;

public class FullScreen implements SurfaceHolder{
	public	static final String tag 			= "FullScreen"; 
	private SurfaceHolder		m_SurfHolder		= null; 
	private SurfaceView			m_pSurface			= null;
	private PlayView			m_pPlayView			= null;
	private Bitmap				mBitmap				= null; 
	private SDKInterface		m_pMain				= null;      //指向SDK接口類 
	private boolean 			m_bFirstTap  		= true;      //判斷螢幕點擊動作  	
	private long 				m_firstTapTime 		= 0;         //儲存一次螢幕點擊時間  
	private long 				m_secondTapTime 	= 0;         //儲存二次螢幕點擊時間
	private final static long 	DOUBLE_CLICK_MAXDELAY = 700;     //判斷雙擊最大間隔ms 
	
	public FullScreen(SDKInterface pMain) {
		m_pMain = pMain;
	}
	
	/**
	 * Must run before any drawing or SurfaceHolder call, because it is the only place m_SurfHolder
	 * is set; the surface then stays hidden until SetVisible(true).
	 */
	public void Init(SurfaceView pSurface) {
		m_pSurface = pSurface;
		m_pSurface.setVisibility(View.GONE);
		m_SurfHolder = m_pSurface.getHolder();
		m_pSurface.setOnTouchListener(touchViewListener);
	}

	public void SetSourcePlayView(PlayView p) {
		m_pPlayView = p;
	}
	
	///根據SurfaceView大小執行截圖縮放繪製
	public void OnVideoDecode(byte[] frame, int size, int w, int h) {
		if (mBitmap != null && !mBitmap.isRecycled()) 
			mBitmap.recycle();
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		int ww = m_pSurface.getWidth();
		int hh = m_pSurface.getHeight();
		// dst covers the whole surface and src the whole frame, so drawBitmap stretches without
		// keeping aspect ratio: a 640x480 frame on a 1920x1080 surface is scaled 3 wide and 2.25
		// high.
		Rect dst = new Rect(0, 0, ww,hh ); 
		Rect src = new Rect(0, 0, w,h ); 
		Canvas canvas = lockCanvas(dst);
		if (canvas != null) {
			Paint p = new Paint();
			p.setColor(Color.BLACK);  
			p.setAntiAlias(true); 
			// The locked buffer may still hold earlier pixels, so it is filled black before the
			// frame is drawn.
			canvas.drawRect(0, 0, ww, hh, p);
			canvas.save();
			//缩放
			mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
			if (mBitmap != null) {
				// Called with the frame's own size, so both scale factors are 1 and the rotation
				// is 0; the stretch to the surface happens in drawBitmap instead.
				Bitmap bmp = gerZoomRotateBitmap(mBitmap, w,h, 0);
				if (bmp == null) {
					Log.e(tag, "gerZoomRotateBitmap bmp == null");
				}
				canvas.drawBitmap(bmp, src, dst, null);
			}
			if (m_pMain.m_bShowFPS) {
				Paint pTxt = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
				pTxt.setColor(Color.YELLOW);
				// On a 1080-pixel-high surface the yellow box is a quarter of the width by 108
				// high, the text is 108 pixels tall and its baseline sits at 98 (1080/11 in
				// integer division).
				canvas.drawRect(new Rect(0, 0,ww/4, hh/10), pTxt);
				pTxt.setColor(Color.RED);
				pTxt.setTextSize(hh/10);
				canvas.drawText(String.valueOf(m_pPlayView.m_nFPS) + "fps", 0, hh/11,pTxt);
			}
			canvas.restore();
			// Posting the buffer makes the frame visible; each canvas that was locked must be
			// posted this way.
			unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	   * 縮放並旋轉图片
	   * 
	   * @param bmpOrg
	   *            原图
	   * @param newWidth
	   *            新寬度
	   * @param newheight
	   *            新高度
	   * @param rotate
	   *            旋轉角度
	   * @return 新的bitmap
	   */
	public Bitmap gerZoomRotateBitmap(Bitmap bmpOrg, int newWidth, int newheight, int rotate) 
	{
		int width = bmpOrg.getWidth();
		int height = bmpOrg.getHeight();

		// Scale factors are target size over source size, e.g. 320 over 640 gives 0.5. postRotate
		// appends to the matrix, so scaling happens before rotation.
		float sw = (float) newWidth / width;
		float sh = (float) newheight / height;

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(sw, sh);

		//缩放后再旋转
		matrix.postRotate(rotate);

		//建立新的图片，并利用抗形变提高图片质量
		Bitmap resizeBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, width, height,
		                    matrix, true);
		return resizeBitmap;
	}
	
	
	 /**
	  * Tracks taps with m_bFirstTap and two timestamps; only ACTION_DOWN is examined. A first tap
	  * at 1000 ms clears m_bFirstTap. A second tap decides whether the pair counts as a double tap
	  * within DOUBLE_CLICK_MAXDELAY and then sets m_bFirstTap again.
	  */
	 private View.OnTouchListener touchViewListener = new View.OnTouchListener(){
         @Override
         public boolean onTouch(View v, MotionEvent event) {
                 switch (event.getAction()) {
                 	//螢幕被觸摸時
                	 case MotionEvent.ACTION_DOWN: 
                         if (m_bFirstTap) 
                         {
                         	 //取得第一次螢幕點擊時間
        					 m_firstTapTime = System.currentTimeMillis();
        					 // Reached after a pair that was too slow: taps at 1000, 2000 and 2300
        					 // ms leave m_secondTapTime at 2000, so the third tap lands 300 ms
        					 // after it. This branch only logs and resets the counters; it does
        					 // not leave fullscreen.
        					 if ((m_secondTapTime < m_firstTapTime) && ((m_firstTapTime - m_secondTapTime) <= DOUBLE_CLICK_MAXDELAY)) 
        					 {
        					   	 Log.i(tag, "onTouch double tap");  
        					   	//二次點擊後重新計時 
        					   	m_firstTapTime  = 0;
        						m_secondTapTime = 0;
        						m_bFirstTap 	= true;
        						
        					 } else 
        					 {
        						 m_bFirstTap = false;
        					 }
                         } 
                         else
                         {
                        	 //取得第二次螢幕點擊時間
        					 m_secondTapTime = System.currentTimeMillis();
        					 // A second tap at 1400 ms after one at 1000 ms is 400 ms apart,
        					 // within 700, so fullscreen ends. A slower second tap only sets
        					 // m_bFirstTap so the next tap starts a new pair.
        					 if (m_secondTapTime > m_firstTapTime)
        					 {
	        					 if ((m_secondTapTime - m_firstTapTime) <= DOUBLE_CLICK_MAXDELAY) {
	        					   	 //雙擊時隱藏全螢幕並顯示各PlayView
	        					   	 m_pSurface.setVisibility(View.GONE);
	        					   	 
	        					   	 // Double tap leaves fullscreen: the source view's decode mode
	        					   	 // goes back to the SDK setting and every non-null PlayView is
	        					   	 // resumed and shown again.
	        					   	 m_pPlayView.SetFullDecode(m_pMain.m_bFullDecode);
	        					   	 
	        					   	 for (int i = 0; i < m_pMain.m_PlayViewArray.size(); i++) {
	        					   		 PlayView p = (PlayView)m_pMain.m_PlayViewArray.get(i);
	        					   		 if (p != null) {
	        					   			 p.ResumeVideo();
	        					   			 p.SetVisible(true);
	        					   		 }
	        					   	 }
	        					 }
	        					 m_bFirstTap = true;
        					 } else {
        						m_bFirstTap = true;
        					 }
                         }
                         break;
                 default:
                         break;
			}
                 // Returns true for every action, so the surface keeps getting the rest of each
                 // gesture and the view's own touch handling is skipped.
                 return true;
         	}
     	};
	
	/**
	 * Paints the whole surface black. If the surface is not ready, lockCanvas returns null and
	 * nothing is drawn.
	 */
	void ClearDraw() {
		Canvas canvas = lockCanvas(null);
		if (canvas == null) {
			Log.e(tag, "ClearDraw canvas == null");
			return;
		}
		canvas.drawColor(Color.BLACK);
		m_SurfHolder.unlockCanvasAndPost(canvas);
	}
	
	/**
	 * Drops the view's drawing cache, then blanks the surface through ClearDraw.
	 */
	public void Release() {
		m_pSurface.destroyDrawingCache();
		ClearDraw();
	}
	
	public void SetVisible(boolean bVisilbe) {
		if (bVisilbe)
			m_pSurface.setVisibility(View.VISIBLE);
		else
			m_pSurface.setVisibility(View.GONE);
	}
	

	/**
	 * Every SurfaceHolder method forwards to the holder captured in Init, so this object can be
	 * passed wherever a SurfaceHolder is expected.
	 */
	@Override
	public void addCallback(Callback callback) {		
		m_SurfHolder.addCallback(callback);
	}

	@Override
	public Surface getSurface() {
		return m_SurfHolder.getSurface();
	}

	@Override
	public Rect getSurfaceFrame() {
		return m_SurfHolder.getSurfaceFrame();
	}

	@Override
	public boolean isCreating() {
		return m_SurfHolder.isCreating();
	}

	@Override
	public Canvas lockCanvas() {
		return m_SurfHolder.lockCanvas();
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return m_SurfHolder.lockCanvas();
	}

	@Override
	public void removeCallback(Callback callback) {
		m_SurfHolder.removeCallback(callback);
	}

	@Override
	public void setFixedSize(int width, int height) {
		m_SurfHolder.setFixedSize(width, height);
	}

	@Override
	public void setFormat(int format) {
		m_SurfHolder.setFormat(format);
		
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		m_SurfHolder.setKeepScreenOn(screenOn);
	}

	@Override
	public void setSizeFromLayout() {
		m_SurfHolder.setSizeFromLayout();
	}

	@Override
	public void setType(int type) {
		m_SurfHolder.setType(type);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		m_SurfHolder.unlockCanvasAndPost(canvas);
	}
}
