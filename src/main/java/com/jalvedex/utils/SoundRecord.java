/*
 * Records microphone audio into one fixed AMR file on external storage, and plays AMR clips from
 * local or downloaded files. One static recorder and one static player are shared across calls.
 * isStopRecord lets the recorder be stopped and released once, whether stopRecord() or the info
 * listener fires first. downloadRecord and playDownMusic look up a cache file keyed by pre_key
 * plus a relative path. On a miss they queue a request whose shared delegate writes the body to
 * that same cache file and plays it, and isdown reports whether the clip reached disk.
 */
package com.jalvedex.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SoundRecord {
   private static MediaRecorder mMediaRecorder01;
   /**
    * True whenever no recording is active; it starts true and turns false only after start()
    * succeeds.
    */
   private static boolean isStopRecord = true;
  public static final String pre_key = "papaya_record";
   static MediaPlayer mp = null;
   public static boolean isdown = false;

   /**
    * 开始录音
    */
  public static boolean startRecord() {
  	boolean isStartOk = false;
    LogUtils.w("start record !");
  	String sdStatus = Environment.getExternalStorageState();
  	 // When storage is not mounted, a toast is shown and the method returns false.
  	 boolean sdCardExist = sdStatus.equals(android.os.Environment.MEDIA_MOUNTED); 
  	try{
  	  if (!sdCardExist) { 
  	    Toast.makeText(Papaya.getApplicationContext(), "请插入SD Card", Toast.LENGTH_LONG).show(); 
  	  }else{
    	    File myRecAudioFile = new File(Environment.getExternalStorageDirectory(), "Demo");
    			if (!myRecAudioFile.exists()) { 
     	    	myRecAudioFile.mkdirs();
    	    }
    			// An existing recorder is reused; after any stop it is null, so a new one is made.
    			if(mMediaRecorder01==null){
                mMediaRecorder01 = new MediaRecorder();
                LogUtils.w("new MediaRecorder !!!");
  		    }
    			// Every recording overwrites the same file, new.amr under the Demo directory.
    			final File amr = new File(Environment.getExternalStorageDirectory()+"/Demo/new.amr");

    	    // MediaRecorder needs this order: source, then output format, then encoder and output
    	    // file, then prepare() before start().
    	    mMediaRecorder01.setAudioSource(MediaRecorder.AudioSource.MIC);
    	    
    	    mMediaRecorder01.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
    	    // 20 * 1000 = 20000 ms; when the limit is reached, the recorder reports it through the
    	    // OnInfoListener below.
    	    mMediaRecorder01.setMaxDuration(20*1000);
    	    mMediaRecorder01.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    	    mMediaRecorder01.setOutputFile(amr.getAbsolutePath());
    	    mMediaRecorder01.setOnInfoListener(new MediaRecorder.OnInfoListener() {
    			
    			@Override
    			public void onInfo(MediaRecorder mr, int what, int extra) {
    				// Checking isStopRecord keeps this from stopping a recorder that stopRecord()
    				// has already released.
    				if(mMediaRecorder01!=null && !isStopRecord){
    					 LogUtils.w("On info Listener stop record!!!");
    					 isStopRecord = true;
    					 mMediaRecorder01.stop();
                     mMediaRecorder01.release();
                     mMediaRecorder01 = null;
                     
    				}
    				 LogUtils.w("On info Listener mMediaR = %s",mMediaRecorder01);
    			    Toast.makeText(Papaya.getApplicationContext(), "Time is out", Toast.LENGTH_SHORT).show();
    			}
    		});
    	      mMediaRecorder01.prepare();
    	      mMediaRecorder01.start();
    	      // Cleared only after start() succeeds; if any step throws, the flag stays true,
    	      // stopRecord() does nothing and false is returned.
    	      isStopRecord = false;
    	      isStartOk =true; 
  	 }
    }catch(Exception e){
    	LogUtils.e(e, "error in startRecord! %s",e.getMessage());
    }
  	  return isStartOk;
     }

    /**
     * 停止录音，释放资源
     */
     public static void stopRecord() {
      // The recorder is stopped only while a recording is active.
      if(mMediaRecorder01!=null&&!isStopRecord){
    	LogUtils.w("stop record!!!");
    	isStopRecord = true;
        mMediaRecorder01.stop();
        mMediaRecorder01.release();
        mMediaRecorder01 = null;
        
      }
     }
  
    /**
     * Returns the clip length in milliseconds from getDuration(), or 0 for a null file or any
     * error.
     */
    public static int PlayMusic(File file){
    	if(file == null){
    		LogUtils.w("amr file is null!");
    		return 0;
    	}
    	 // Any earlier player is stopped and released first, so only one clip plays at a time.
    	 if(mp != null){
    		 mp.stop();
    		 mp.release();
    		 mp=null;
    	 }
    	 mp = new MediaPlayer();
    	 try {
   		  mp.setDataSource(file.getAbsolutePath());
   		  mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
	        	   
	        	   mp.release();
	        	   // a released player must not be stopped again later
	        	   if (SoundRecord.mp == mp)
	        		   SoundRecord.mp = null;
			}
		});
   		  mp.prepare();
   		  mp.setLooping(false);
   		  mp.start();
		  return mp.getDuration();
   	 } catch (Exception e) {
   		 LogUtils.e(e, "illegalArgument exception in playmusic %s",e.getMessage());
      }
    	  
    	return 0;
  }
    
    public  static void stopPlayer(){
    	if(mp != null){
    		 mp.stop();
    		 mp.release();
    		 mp=null;
    	 }
    }
    
	public  static void downloadRecord(String temp){
		LogUtils.w("start downloadRecord url = %s",temp);
		WebCache cache = CacheManager.getWebCache();
	  	// Example: with temp "v/1.amr", the key is "papaya_recordv/1.amr" and the URL is
	  	// DEFAULT_WEB_HOST followed by "v/1.amr".
	  	String key = pre_key+temp;
	  	File localFile = cache.getCacheFile(key);
	  	LogUtils.w("create file %s",localFile.getAbsolutePath());
	  	if (!localFile.exists()) {
	      LogUtils.w("if file is not exist");
	      isdown = false;
	      UrlRequest r = new UrlRequest(WebUtils.createURL(PapayaConfig.DEFAULT_WEB_HOST+ temp), true);
	        r.setDelegate(del);
	        cache.appendRequest(r);
	        LogUtils.w("start request url = %s",r.getUrl());
	      } else {
	    	LogUtils.w("if file is exist,play music");
	        // On a cache hit the clip plays immediately and isdown becomes true without any
	        // network request.
	        isdown = true;
	        PlayMusic(localFile);
	      }
	  }
	  
		/**
		 * Works like downloadRecord, except that a cache hit leaves isdown unchanged.
		 */
		public static void playDownMusic(String temp){
		  	WebCache cache = CacheManager.getWebCache();
		  	String key = pre_key+temp;
		  	File localFile = cache.getCacheFile(key);
		  	LogUtils.w("create file %s",localFile.getAbsolutePath());
		  	if (!localFile.exists()) {
		      LogUtils.w("fils is not exist in playDownMusic");
		      isdown = false;
		      UrlRequest r = new UrlRequest(WebUtils.createURL(PapayaConfig.DEFAULT_WEB_HOST+ temp), true);
		        r.setDelegate(del);
		        cache.appendRequest(r);
		      } else {
		    	  LogUtils.w("fils is exist in playDownMusic");
		        PlayMusic(localFile);
		      }
		}
	 /**
	  * One delegate serves both download methods; it rebuilds the cache key from the finished
	  * request's URL.
	  */
	 static UrlConnection.Delegate del = (new UrlConnection.Delegate() {
			public void connectionFinished(UrlConnection conn) {
				String url_whole = conn.getRequest().getUrl().toString();
				 LogUtils.w("connection finished url %s",url_whole);
			      FileOutputStream fout = null;
			      File localFile = null;
			      try {
			        WebCache cache = CacheManager.getWebCache();
			        // Stripping the host prefix recovers temp, so the key matches the one used
			        // when the request was queued. Example: host H and URL "Hv/1.amr" give
			        // "v/1.amr" and the key "papaya_recordv/1.amr".
			        String key = pre_key+ url_whole.substring(PapayaConfig.DEFAULT_WEB_HOST.length());
			        LogUtils.w("substing url %s",key);
			        localFile = cache.getCacheFile(key);
			        fout = new FileOutputStream(localFile);
			        fout.write(conn.getData());
			      } catch (IOException e) {
			        e.printStackTrace();
			      } finally {
			        try {
			          if (fout != null)
			            fout.close();
			          // localFile is assigned before the stream opens, so playback is attempted
			          // whenever the cache file was resolved.
			          if (localFile != null){
			            PlayMusic(localFile);
			            isdown = true;
			          }
			        } catch (IOException e) {
			          e.printStackTrace();
			        }
			      }
							
		}
			// A failed download is only logged and isdown stays false.
			public void connectionFailed(UrlConnection conn, int statusCode) {
				LogUtils.w("downloadconnection Faild! statuscode = %s",statusCode);
			}
	  });
	
	/**
	 * Reads the whole file in 1024-byte chunks; on an IOException it returns the bytes read so
	 * far, which may be an empty array.
	 */
	public static byte[] fileRead(File file){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
	    while((len=in.read(buffer)) != -1){
	    	baos.write(buffer, 0, len);
	    }
		}
		 catch (IOException e) {
		   LogUtils.e(e,"read amr file error'");
		 }
		byte[] b = null;
		if(baos != null)
			b = baos.toByteArray();
		try {
			   baos.close();
			   if (in != null)
			     in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 return b;
	}
	

}
