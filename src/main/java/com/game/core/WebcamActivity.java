/*
 * Runs a one-shot image capture flow as an Activity and reports the outcome to Lua through
 * callBackWebcam. onCreate reads the target folder, name, format and mode from the intent extras,
 * then starts either the camera or the gallery picker. Either result goes to the system crop
 * activity, and savePhoto writes the cropped bitmap to folder plus name. The crop result and each
 * reported error end in finish(). The static saveToPhoto is separate: it copies an existing image
 * file into external storage and asks the media scanner to index it.
 */
package com.game.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.huai.gamesdk.tool.GameStringTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 摄像机服务
 * 可调用如下接口：
 * 1. TakePhoto:            拍照保存
 * 2. OpenPhotoGallery:    图库选取并保存
 * 以上两种情况下，均为弹出图片剪裁操作界面，默认按1:1的比例剪裁，
 * 保存到指定的路径下。
 * 该服务的启动方法：
 * WebcamActivity.startService(getActivity(), "TakePhoto", _filePath, _fileName, _fileType);
 * WebcamActivity.startService(getActivity(), "OpenPhotoGallery", _filePath, _fileName, _fileType);
 * _filePath    为保存文件的文件夹
 * _fileName    为保存到设备上的文件名称
 * _fileType    为保存的类型, 如"jpg", "png"等
 */
public class WebcamActivity extends Activity {
    /**
     * Used both for the gallery pick and for the crop input.
     */
    private static final String IMAGE_MIME_TYPE = "image/*";
    /**
     * Flow: TAKE_PHOTO and PICK_PHOTO both lead to crop(), whose result arrives as
     * CROP_RESULT.
     */
    private static final int REQ_CODE_TAKE_PHOTO         = 1;
    private static final int REQ_CODE_PICK_PHOTO         = 2;
    private static final int REQ_CODE_CROP_RESULT        = 3;

    private String filepath = null;
    private String filename = null;
    private String fullpath = null;
    private String filetype = "png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filepath = getIntent().getStringExtra("filepath");
        filename = getIntent().getStringExtra("filename");
        // Overwrites the "png" default with whatever the caller passed; savePhoto calls
        // filetype.equals, so this extra must be non-null.
        filetype = getIntent().getStringExtra("filetype");
        // fullpath is plain concatenation, so the folder must end with a separator:
        // "/sdcard/pics/" and "a.png" give "/sdcard/pics/a.png", while "/sdcard/pics" would give
        // "/sdcard/picsa.png".
        fullpath = filepath + filename;
        String type    = getIntent().getStringExtra("type");
        // equals is called on the extra itself, so starting without a "type" extra throws here;
        // startService always puts one.
        if (type.equals("TakePhoto")) {
            takePhoto();
        } else if (type.equals("OpenPhotoGallery")) {
            openPhotoGallery();
        } else {
            // Code 1 means an unknown mode; the other codes sent back are 0 with the saved path, 2
            // for a pick with no data, 3 for a crop with no extras and 4 for a failed save.
            sendMessage(1, "使用摄像机服务时，调用了未知功能: " + type);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step at any stage closes the activity without any Lua callback.
        if (Activity.RESULT_OK != resultCode) {
            finish();
            return ;
        }

        switch (requestCode) {
            case REQ_CODE_TAKE_PHOTO:
                // The camera was given this temp.jpg path as EXTRA_OUTPUT in takePhoto, so the
                // photo is read from that file, not from data.
                File temp = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
                crop(Uri.fromFile(temp));
                break;
            case REQ_CODE_PICK_PHOTO:
                // The gallery returns the chosen image as the result's data Uri; without it there
                // is nothing to crop.
                if (null == data) {
                    sendMessage(2, "剪裁照片时收到空路径，可能是拍照失败或是选取了不存在的照片");
                    finish();
                    return;
                }
                crop(data.getData());
                break;
            case REQ_CODE_CROP_RESULT:
                // crop() asked for return-data, so the cropped bitmap comes back in the extras
                // under "data". A result with no intent or no extras reports code 3.
                Bundle bundle = null == data ? null : data.getExtras();
                if (bundle == null) {
                    sendMessage(3, "剪裁照片时收到空路径，可能是拍照失败或是选取了不存在的照片");
                    finish();
                    return;
                }
                try {
                    // Any failure from here on, including a missing "data" bitmap or an unwritable
                    // folder, is caught and sent as code 4; success sends code 0 with fullpath.
                    Bitmap bitmap = bundle.getParcelable("data");
                    savePhoto(bitmap);
                    sendMessage(0, fullpath);
                } catch(Exception e) {
                    sendMessage(4, "保存照片失败，原因: 可能是设置了错误的保存路径或是没有写入权限");
                    e.printStackTrace();
                } finally {
                    finish();
                }
                break;
            // An unrecognised request code leaves the activity open and skips the super call.
            default:
                return;
        }
        // Reached after the camera and gallery cases, which keep the activity open while the crop
        // runs, and after a crop result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 启动摄像机服务
     * activity: 摄像机调用的上下文环境
     * type        “TakePhoto”      拍照保存
     *             “OpenPhotoGallery”  从图库里选取图片
     * filepath    保存摄像机图片到指定路径
     * filename    保存摄像机图片名为指定名称
     */
    public static void startService(Activity activity, String type, String filepath, String filename,String filetype) {
        Intent intent = new Intent(activity, WebcamActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("filepath", filepath);
        intent.putExtra("filename", filename);
        intent.putExtra("filetype", filetype);
        activity.startActivity(intent);
    }

    /**
     * Decodes filepath, writes it as a full-quality PNG under a random name at the root of
     * external storage, and broadcasts a media scan so galleries list it. Success sends
     * callBackWebcam code 100; any failure, including a file that cannot be decoded, is only
     * logged.
     */
    public static void saveToPhoto(Activity activity, String filepath, int autosize) {
        try {
            Bitmap bmp = BitmapFactory.decodeFile(filepath);
            if (bmp == null) {
                throw new IOException("cannot decode " + filepath);
            }
            String filename = GameStringTool.getPngRandomStr()+".png";
            String filefullpath = Environment.getExternalStorageDirectory().getPath() + File.separator + filename;
            Log.d("sygame", "saveToPhoto=="+filefullpath);
            File file = new File(filefullpath);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                out.close();
            }
            // 发送广播通知更新图库，这样系统图库可以找到我们保存的图片
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            activity.sendBroadcast(intent);
            GameHelper.callLuaFunction("callBackWebcam", 100, "保存图片到相册成功");
        } catch (Exception e) {
            Log.e("sygame", "保存图片到相册失败: " + e.getMessage());
        }
    }

    /**
     * The camera saves the full image to temp.jpg instead of returning it, and onActivityResult
     * rebuilds that path for request code 1.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
        startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
    }

    public void openPhotoGallery() {
        // ACTION_PICK on the external image collection lets the user choose one stored picture;
        // its Uri comes back for request code 2.
        Intent it = new Intent(Intent.ACTION_PICK, null);
        it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_MIME_TYPE);
        startActivityForResult(it, REQ_CODE_PICK_PHOTO);
    }

    private void sendMessage(int id, String msg) {
        GameHelper.callLuaFunction("callBackWebcam", id, msg);
    }

    /**
     * Asks the system crop activity for a 1:1 selection scaled to 300x300 and returned inline as a
     * bitmap, which onActivityResult reads from the "data" extra for request code 3.
     */
    private void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_MIME_TYPE);

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQ_CODE_CROP_RESULT);
    }

    /**
     * 保存剪裁后的图片，jpg格式时先缩放到128x128再保存，否则按PNG保存。
     * FileOutputStream的第二个参数表示是否追加，这里设置为false. 即不追加，直接覆盖
     */
    private void savePhoto(Bitmap bitmap) throws IOException {
        FileOutputStream out = null;
        try {
            // filepath is only the folder; it is created, with any missing parents, before
            // fullpath is opened.
            File t_file = new File(filepath);
            // 如果设备上不存在该目录，则需要创建
            if (!t_file.exists()) {
                t_file.mkdirs();
            }
            // 如果保存成jpg格式，将图片压缩
            if(filetype.equals("jpg")) {
                // 将图片压缩
                Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fullpath, false));
                bmp.compress(Bitmap.CompressFormat.JPEG, 100,  bos);
                bos.flush();
                bos.close();
            }else {
                // Only this stream is held in out, so the finally block closes it even if compress
                // or flush throws.
                out = new FileOutputStream(fullpath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }
}
