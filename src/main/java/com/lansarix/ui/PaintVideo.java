/*
 * Shows an MJPEG stream from Global.SERVER_IP and Global.VIDEO_PORT on a SurfaceView and can
 * record its frames. startThread runs a render loop on its own thread. Each pass reads a frame,
 * decodes it, hands the raw bytes to MakeVideo while recording, scales and places the picture,
 * draws the recording clock and frame rate onto it, and posts it to the surface. startMakeVideo
 * and stopMakeVideo start and end a recording, with two timers for the clock and the blinking
 * icon. The loop, surfaceDestroyed and stopMakeVideo share runFlag and mVideo, and stream errors
 * end the loop and go to the error callback.
 */
package com.lansarix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.human.makevideo.MakeVideo;
import com.lansarix.R;
import com.lansarix.config.Global;
import com.lansarix.config.MjpegInputStream;
import com.lansarix.config.Tools;
import com.lansarix.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PaintVideo extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	public static final int VIDEO_MODE1 = 1;
	public static final int VIDEO_MODE2 = 2;

   	private SurfaceHolder holder;
	/**
	 * Static, so every instance shares the screen size read by the most recent constructor.
	 */
	private static int screenWidth, screenHeight ;
	
	private int dispWidth;
	private int dispHeight;

	/**
	 * The render loop in progress; a loop whose thread is no longer this one ends.
	 */
	private volatile Thread thread;
	private boolean runFlag = false;

	private int displayMode ;
	
	// 以下为录像
	private int videoMode = VIDEO_MODE1;
	private long video_t = 0;
	private MakeVideo makeVideo = null;
	private volatile Boolean mVideo = false;
	private ScheduledExecutorService pool;
	private String videoName = null; // 生成视频后的name
	private String icon = "●"; // 录像图标
	// 一个记录时间的定时器
	private final TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Counts whole seconds of recording; the loop turns this count into the clock text
			// drawn on each frame.
			video_t++;
		}
	};
	// 一个图标闪动的定时器,每500毫秒闪动一次
	private final TimerTask blinkTask = new TimerTask() {
		@Override
		public void run() {
			// Toggles between the dot and an empty string, so the icon shows for 500 ms and then
			// hides for 500 ms.
			if (!icon.equals("")) {
				icon = "";
			} else {
				icon = "●";
			}
		}
	};
	@SuppressLint("SimpleDateFormat")
	public PaintVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenValue();
		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(this);
	}

	public int getVideoMode() {
		return videoMode;
	}

	public void setVideoMode(int mode) {
		videoMode = mode;
	}

	@SuppressLint("SimpleDateFormat")
	public void startMakeVideo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        videoName = sdf.format(new Date())+".avi";
		File file = new File(Global.configInfo.getVideoPath());
		if( !file.exists()){
			file.mkdirs();
		}
		makeVideo = new MakeVideo(Global.configInfo.getVideoPath(),
				videoName, 15);
		makeVideo.startMakeVideo();
		// Set only after MakeVideo has started, so the loop never adds a frame before the recorder
		// exists.
		mVideo = true;
		// A new pool is made for each recording. The clock ticks every second from one second in,
		// and the icon blinks every half second.
		pool = Executors.newScheduledThreadPool(2);
        pool.scheduleAtFixedRate(task, 1000, 1000, TimeUnit.MILLISECONDS);
        pool.scheduleAtFixedRate(blinkTask, 500, 500, TimeUnit.MILLISECONDS);
	}

	public void stopMakeVideo() {
		mVideo = false;
		//关闭定时器
        if (pool != null){
            pool.shutdownNow();
        }
		video_t = 0; // 将计时器清0，表示从头来过
		Message message = new Message();
		if (makeVideo != null) {
			message.what = makeVideo.finish();
		}
		// Shows the "saved" tip (what 0) or the failure tip on the thread that created this view.
		handler.sendMessage(message);
	}
	
	/**
	 * A loop still running, e.g. blocked reading a frame after stopThread, ends at its next pass.
	 */
	public void startThread() {
		runFlag = true;
		thread = new Thread(this);
		thread.start();
	}
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Tools.tips(getContext(), msg.what == 0 ? "视频已保存到："+Global.configInfo.getVideoPath()+videoName
					: getContext().getString(R.string.tips_video));
		}
	};
	public void stopThread() {
		runFlag = false;
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
	}

	@SuppressWarnings("deprecation")
	private void screenValue() {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		// get window value
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		// Kept for destRect2, which fits frames to this surface size instead of the screen.
		dispWidth = width;
		dispHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Stops the loop and finishes any recording before the surface is gone, even when the view
		// leaves without stop being called.
		runFlag = false;
		if(mVideo){
			stopMakeVideo();
		}
		mVideo = false;
	}

	private Rect destRect2(int bmw, int bmh){
		// displayMode is set to SIZE_BEST_FIT here, so only the best-fit branch runs. Example: a
		// 1280x720 frame on a 1080x720 surface gives ratio 1.78, width 1080 and height 607, which
		// fits, so the rect is (0, 57, 1080, 664).
		displayMode = SIZE_BEST_FIT;
		if (displayMode == SIZE_STANDARD) {
			int tempx = (dispWidth / 2 - bmw / 2);												//表示将图片显示到控件的中心去
			int tempy = (dispHeight / 2 - bmh / 2);
			return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
		}
		else if (displayMode == SIZE_BEST_FIT) {
			float bmasp = (float) bmw / (float) bmh;                                                 //求出图片的宽高比
			bmw = dispWidth;
			bmh = (int) (dispWidth / bmasp);                                                        //宽度填满控件，按比例求高度
			if (bmh > dispHeight) {                                                                    //如果此时图像高度大于控件高度，则让其高度填满控件
				bmh = dispHeight;   
				bmw = (int) (dispHeight * bmasp);
			} 
			int tempx = (dispWidth / 2 - bmw / 2);												 //这3句话的含义是将图片拉伸后显示在控件正中心。
			int tempy = (dispHeight / 2 - bmh / 2);
			return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);                                //设定paint需要填充到的区域
		}
		else if (displayMode == SIZE_FULLSCREEN) {
			return new Rect(0, 0, dispWidth, dispHeight);
		}
		return null;
	}

	private Matrix matrix = null;
	private Bitmap scaleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();
		// Scales by screen height over frame height, so the frame fills the screen's height and
		// keeps its shape; e.g. a 640x480 frame on a 1920x1080 screen gets ratio 2.25 and becomes
		// 1440x1080.
		float  mRatio =  (float)screenHeight / h; // 得到缩放比例
		
		// The matrix is built once from the first frame's ratio and then reused, so later frames
		// of another height get the same scale.
		if(matrix == null){
			matrix = new Matrix();
			matrix.postScale(mRatio, mRatio);
		}
		long start = System.currentTimeMillis();
		
		Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, w , h ,
				matrix, false);
		LogUtil.d("Bitmap",""+(System.currentTimeMillis() - start));
		// Recycles the input once the scaled bitmap is made; in mode 1 the loop uses only the
		// returned one.
		if(!bitmap.isRecycled()){
			bitmap.recycle();
		}
		return output;
	}
	private Rect destRect(int bmw, int bmh) {
		// Centres on the screen rather than the surface; the 1440x1080 frame above on a 1920x1080
		// screen lands at (240, 0, 1680, 1080).
		int tempx = (screenWidth / 2 - bmw / 2);
		int tempy = (screenHeight / 2 - bmh / 2);
		return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
	}
	@SuppressLint("DrawAllocation")
	public void run() {
		// Gives the render thread the most urgent Linux nice value, -20.
		Process.setThreadPriority(-20);
		MjpegInputStream mis = MjpegInputStream
				.read("http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=stream");
		int delta = 0;

		Paint paint = new Paint();
		paint.setTextSize(40);
		paint.setColor(Color.RED);
		paint.setAntiAlias(true); // 去锯齿

		Paint fpsPaint = new Paint();
		fpsPaint.setTextSize(20);
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setAntiAlias(true);//去锯齿

		long startS = System.currentTimeMillis(); // FPS now time
		String fps = null; // fps msg

		Rect dst = null;

		// Runs only while it is the newest render loop of this view.
		while (runFlag && thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			Canvas c = null;
			try {
				// Throwing a SocketException, an IOException, sends a stream that never opened
				// into the IOException handler below.
				if (mis == null) throw new SocketException("MJPEG stream not opened");
				Long tempTime = System.currentTimeMillis();
				final byte[] frame = mis.readMjpegFrame();
				Long tempTime1 = System.currentTimeMillis();
				long t00=System.currentTimeMillis();
				// Mode 1 decodes the frame as is. Other modes take a mutable ARGB_8888 copy,
				// because the Canvas below draws text into the bitmap itself.
				final Bitmap bm = (Global.VIDEOMODE == 1)? BitmapFactory.decodeByteArray(frame, 0, frame.length) :  BitmapFactory.decodeByteArray(frame, 0, frame.length).copy(Bitmap.Config.ARGB_8888, true);
				long t0=System.currentTimeMillis();
				// 录像时将MJPG帧加入视频
				if (mVideo) {
					if (Global.VIDEOMODE == 1) {
						makeVideo.addImageArrays(frame);
					} else {
						makeVideo.addImageArrays(frame);
					}	
				}
				long t1=System.currentTimeMillis();
				Bitmap bmm = (Global.VIDEOMODE == 1) ? scaleBitmap(bm) : bm;
				long st=System.currentTimeMillis();
				// The target rect is worked out from the first decoded frame only and kept for the
				// rest of this loop, so later surface or frame size changes don't move it.
				if (dst == null){ 
					if(1==Global.VIDEOMODE){
						dst =destRect(bmm.getWidth(),bmm.getHeight());
					}else{
						dst=destRect2(bm.getWidth(),bm.getHeight());
					}
					
				}
				long t2=System.currentTimeMillis();
				Bitmap bmd = (Global.VIDEOMODE == 1) ? bmm : bm;
				Canvas cc = new Canvas(bmd);
				if (mVideo) {
					// Draws the clock at the top right. Using -ascent as the baseline puts the
					// text's top at the bitmap's top edge, and measuring icon plus time keeps the
					// text right-aligned while the icon blinks.
					String videoTime = icon + Tools.getTimeStr(video_t);
					cc.drawText(videoTime, bmd.getWidth()
							- paint.measureText(icon + Tools.getTimeStr(video_t)), -paint.ascent(),
							paint);
				}
				if (fps != null) {
					// Draws the frame rate at the bottom right, lifted by the descent so letters
					// don't run off the edge.
					cc.drawText(fps, bmd.getWidth() - fpsPaint.measureText(fps),
							bmd.getHeight() - fpsPaint.descent(), fpsPaint);
				}
				long t01=System.currentTimeMillis();
				LogUtil.d("Text",""+(t01-t2));
				c = holder.lockCanvas();
				synchronized (holder) {
					c.drawBitmap(bmd, null, dst, null);
				}
				long t3=System.currentTimeMillis();
				if((tempTime1-tempTime)>300){
					LogUtil.d("FrameData",String.valueOf(tempTime1-tempTime));
				}
				LogUtil.d("CtrActivity",
						(tempTime1-tempTime)+"\t"+(t0-t00)+"\t "+(st-t1)+"\t"+(t3-t2));
			} catch (final IOException e) {
				// A stream that can't be opened, drops, stalls or breaks ends the loop, finishes any
				// recording and reports code 1.
				if(mVideo){
					stopMakeVideo();
				}
				runFlag = false;
				mVideo = false;
				if (mErrorCallBack != null) {
					mErrorCallBack.run(1);
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Every canvas obtained must be posted back, so the surface unlocks even when
				// drawing failed.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			delta++;
			// Every pass counts, failed ones included. Example: 25 passes within 1000 ms give the
			// text 25fps, drawn on the following frames.
			if (System.currentTimeMillis() - startS >= 1000) {
				fps = delta + "fps"; // fps
				delta = 0;
				startS = System.currentTimeMillis(); // reset time now
				LogUtil.d("FPS",""+fps);
			}
		}
		if (mis != null) {
			try {
				mis.close(); // and with it the stream's connection
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private ErrorCallBack mErrorCallBack; // 错误回调

	public void setErrorCallBack(ErrorCallBack call) {
		mErrorCallBack = call;
	}
	
}
