/*
 * Sends text, image and web-page shares to WeChat through one shared instance. init must run
 * before any share call, since it builds and registers the IWXAPI they use. The image and link
 * methods parse a "#"-separated string, load images from disk, optionally scale the thumbnail to a
 * given width, and shrink it below 32 KB with bmpToByteArray before sending.
 */
package com.game.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WxShare{

	private static WxShare instance;
	private IWXAPI api;
	private Activity main_activity; 
	
	public static WxShare getInstance() {
		if(instance == null) {
			instance = new WxShare();
		}
		return instance;
	}
	
	public void init(Activity activity) {
		main_activity = activity;
		api = WXAPIFactory.createWXAPI(main_activity, GameHelper.WX_APPID, false);
		api.registerApp(GameHelper.WX_APPID);
	}

	// wex scene 0--会话 1--朋友圈 2--收藏 
	public void shareText(int wxscene, String text) {
		WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id that WeChat returns in its
        // response.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = wxscene;
        api.sendReq(req);
	}
	
	public void sharePhoto(int wxscene, int thumbSize, String info) {
		// info is "title#description#imagePath#thumbPath": fields 0 to 2 are always read, field 3
		// only when thumbSize is not positive.
		String [] parts = info.split("#");
		// The String overload only decodes the file; the type argument has no effect there.
		Bitmap webpImage = reverseBitmap(parts[2], 1);
		WXImageObject imgObj = new WXImageObject(webpImage);

		WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = imgObj;

		msg.title = parts[0];
		msg.description = parts[1];

		Log.d("WxShare", "sharePhoto png length:" + webpImage.getByteCount());

    	Bitmap bmp;
    	if(thumbSize>0) {
			// scale
			int source_w = webpImage.getWidth();
			int source_h = webpImage.getHeight();
			int scale_w = thumbSize;
			// Width is set to thumbSize and height keeps the aspect ratio by integer division,
			// which truncates before Math.round sees it: 500x333 with thumbSize 100 gives
			// 33300/500 = 66.
			int scale_h = Math.round(source_h*scale_w/source_w);
			bmp  = Bitmap.createScaledBitmap(webpImage, scale_w, scale_h, true);
		} else {
			// With no thumbSize, a separate prepared thumbnail file is decoded instead of scaling
			// the image.
			bmp = BitmapFactory.decodeFile(parts[3]);
		}

        msg.thumbData = bmpToByteArray(bmp, 32*1024);
		Log.d("WxShare", "sharePhoto thumbData length:" + msg.thumbData.length);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = wxscene;
        api.sendReq(req);
	}
	
	public void shareUrl(int wxscene, int thumbSize, String info) {
		// Here info is "title#description#url#thumbPath", and all four fields are read.
		String [] parts = info.split("#");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = parts[2];
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = parts[0];
		msg.description = parts[1];

		Bitmap thumbBmp = reverseBitmap(parts[3], 1);
		Log.d("WxShare", "shareUrl png length" + thumbBmp.getByteCount());
		if(thumbSize>0) {
			// scale
			int source_w = thumbBmp.getWidth();
			int source_h = thumbBmp.getHeight();
			int scale_w = thumbSize;
			int scale_h = Math.round(source_h*scale_w/source_w);
			Bitmap bmp = Bitmap.createScaledBitmap(thumbBmp, scale_w, scale_h, true);
			// The unscaled thumbnail is recycled once the scaled copy replaces it, as nothing uses
			// it afterwards.
			thumbBmp.recycle();
			thumbBmp = bmp;
		}

		msg.thumbData = bmpToByteArray(thumbBmp, 32*1024);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = wxscene;
		api.sendReq(req);
	}

	/**
	 * maxBytes is a byte count, so 32*1024 means 32768 bytes. PNG is tried first,
	 * then JPEG at quality 100, 90 … 20. The loop stops before quality 10, so the result can still
	 * exceed the limit.
	 */
	public byte[] bmpToByteArray(Bitmap bmp, int maxBytes) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// A PNG that already fits is returned as is: a 20 KB PNG passes the first check and skips
		// the JPEG loop.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		int quality = 100;
		while(output.toByteArray().length > maxBytes) {
			if(quality == 10) {
				break;
			}
			output.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
			quality -= 10;
		}
		return output.toByteArray();
	}

	public Bitmap reverseBitmap(String filename, int type) {
		return BitmapFactory.decodeFile(filename);
	}

	// type 0--水平反转 1--垂直反转	
	public Bitmap reverseBitmap(Bitmap image, int type) {
		// Each array is a 3x3 affine matrix in row-major order; negating the x scale mirrors left
		// to right, negating the y scale mirrors top to bottom.
		float[] flip = null;
		
		switch(type) {
		case 0:
			 // 水平反转
			 flip = new float[] {
			      -1f, 0f,  0f, 0f, 1f, 0f, 0f,  0f, 1f
			 };
			 break;
		case 1:
			 // 垂直反转
			 flip = new float[] {
			      1f, 0f,  0f, 0f, -1f, 0f, 0f,  0f, 1f
			 };
			 break;
		}
		
		Matrix matrix = new Matrix();
		matrix.setValues(flip);
		
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);		
	}

	/**
	 * Writes bmp as a full-quality PNG and returns what compress reported; null arguments or an
	 * exception before compress finishes give false, and close errors are only printed.
	 */
	public static boolean saveBmpToPath(Bitmap bmp,String filePath) {
		if(bmp==null || filePath==null){
			return false;
		}

		boolean isSaved = false;
		File file = new File(filePath);
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(file);
			isSaved = bmp.compress(Bitmap.CompressFormat.PNG,100, fo);
			fo.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fo != null)
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return isSaved;
	}
}
