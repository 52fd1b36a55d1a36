/*
 * Loads an image for a CytalorImageView, first by download and then, if that fails, from a cached
 * copy in tb_nav under the app's files directory. Each download is written to that cache under the
 * last path segment of the URL and decoded from the file, not from the stream. On the main thread
 * the optional listener may claim the result; otherwise the drawable, which may be null, is set on
 * the view.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.view.CytalorImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoaderTask extends AsyncTask<Void, Void, Drawable> {
	private ImageLoaderListener listener;
	private CytalorImageView imageView;
	private String url;

	public ImageLoaderTask(CytalorImageView el_imageView, String imageUrl, ImageLoaderListener imageListener) {
		this.imageView = el_imageView;
		this.url = imageUrl;
		this.listener = imageListener;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		Drawable drawable =  getFromNet(url);
		// getFromNet returns null on any exception or on a non-200 response, so an offline load
		// still shows a cached file if one exists.
		if(drawable ==  null){
			drawable = getFromFile(url);
		}
		return drawable;
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		super.onPostExecute(drawable);
		// When loadComplete returns true the listener has handled the drawable, and the view is
		// left untouched.
		if(listener == null ||  !listener.loadComplete(imageView, drawable)){
			imageView.setImageDrawable(drawable);
		}
	}
	
    private  Drawable getFromFile(File imageFile) {
        return Drawable.createFromPath(imageFile.getAbsolutePath());
    }
	
    private  Drawable getFromFile(String url) {
        String filePath = getFilePath(url);
        File imageF = new File(filePath);
        if (imageF.exists()) {
        	return getFromFile(imageF);
        }
        return null;
    }
    
	private  Drawable getFromNet(String imageUrl) {
		LogHelp.i("imageUrl: "+imageUrl);
		try {
			URL u = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				// getContentLength is -1 when the server sends no length. A file's length is never
				// negative, so in that case an existing file is always replaced.
				long length = conn.getContentLength();
                String filePath = getFilePath(imageUrl);
                File f = new File(filePath);
                if (f.exists()) {
                	long fileLength = f.length();
                	if(length == fileLength){//文件存在而且大小相等，则说明下载完成
                		return getFromFile(f);
                	} else {
                		f.delete();
                	}
                }
				f.createNewFile();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int ret = -1;
				while((ret = is.read(buffer)) != -1){
					fos.write(buffer,0,ret);
				}
				fos.close();
				is.close();
				return getFromFile(f);
			}
		} catch (Exception e) {
		}
		return null;
	}
	
    private  String getFileName(String url) {
        String s;
        if (TextUtils.isEmpty(url)) {
            s = System.currentTimeMillis() + ".tmp";
        } else {
            int position = url.lastIndexOf("/");
            s = url.substring(position + 1);
        }
        return s;
    }
    
    private  String getFileDir() {
    	// Uses the view's context. mkdirs runs on first use so that the later createNewFile and
    	// FileOutputStream calls have a parent directory.
    	Context context = imageView.getContext();
        String fileDir = context.getFilesDir().getAbsolutePath() + File.separator + "tb_nav" + File.separator;
        File dir = new File(fileDir);
        if(!dir.exists()){
        	dir.mkdirs();
        }
		return fileDir;
    }
    
    private  String getFilePath(String url) {
        return getFileDir() + getFileName(url);
    }
	public static interface ImageLoaderListener{
		boolean loadComplete(CytalorImageView imageView, Drawable drawable);
	}

}
