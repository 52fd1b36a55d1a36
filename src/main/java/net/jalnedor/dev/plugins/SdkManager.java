/*
 * Singleton that connects the app to two sharing SDKs, plus short toasts: WX, for sending an image
 * or a web link with a 150×150 JPEG thumbnail, and the Facebook SDK, for logging in and posting
 * through a feed dialog. The WX send methods use the static api made by getWXApi and only log an
 * error while it is null. The Facebook side needs fbSetup first, which builds uiHelper and sets
 * isSetup, and the host activity's lifecycle calls are forwarded through the fbOn methods. fbShare
 * opens the feed dialog when a session is open; otherwise loginFB opens one for publishing and
 * sets isShare, and the shared status callback calls fbShare again once the session opens.
 */
package net.jalnedor.dev.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SdkManager
{
	private static final String APP_ID_WX = "YOUR_WX_APP_ID";
	private static SdkManager instance;
	private static final String WX_PACKAGE_NAME = "com.tencent.mm";
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Public and mutable; L copies it once when L loads.
	 */
	public boolean isDebug = true;
	private static final int THUMB_SIZE = 150;
	/**
	 * Static, so one api is shared; it is created by the first getWXApi call, with whichever
	 * Context that call gets.
	 */
	private static IWXAPI api;
	/**
	 * Marks a share waiting for login. loginFB sets it; fbSetup and a post that returns a post id
	 * clear it; the status callback reads it.
	 */
	private boolean isShare = false;
	private boolean isSetup = false;
	
    private Activity fbActivity;
    private UiLifecycleHelper uiHelper;
	private AppEventsLogger mAppEventsLogger;
    private SessionTracker sessionTracker;
    private Session currentSession;
    private Bundle params = new Bundle();
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	/**
	 * Created on the first call; every later call returns the same object.
	 */
	public static SdkManager getInstance() {
		if (null == instance) {
			instance = new SdkManager();
		}
		
		return instance;
	}
	
	private SdkManager() {
	}
	
    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

	/**
	 * The app id is registered only when the api is created; later calls ignore ctx and return the
	 * cached api.
	 */
	public IWXAPI getWXApi(Context ctx) {
		if (null == api) {
			api = WXAPIFactory.createWXAPI(ctx, APP_ID_WX, true);
			api.registerApp(APP_ID_WX);
		}
		
		return api;
	}
	
	public boolean isInstallWx(Context ctx) {
		boolean isInstall = false;
		
		try {
            // getPackageInfo throws when the package is not installed, and the catch leaves the
            // result false.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(WX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            if(null != info) {
            	isInstall = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        L.d("isInstallWx : " + isInstall);
    	
    	return isInstall;
	}
	
	public boolean isSupportWxApi(Context ctx) {
		boolean isSupport = false;
		
		int wxSdkVersion = getWXApi(ctx).getWXAppSupportAPI();
		// A reported WX API level below the threshold gives false.
		if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
			isSupport = true;
		}
		
    	L.d("isSupportWxApi : " + isSupport);
		return isSupport;
	}
	
	public void sendImgToWx(String title, String imagePath, int scene) {
		try {
			// Sets mode 777 on the file, if it exists, before the path goes into the image object.
			modifyFilePermission(imagePath);
			
			//初始化一个 WXImageObject对象
			WXImageObject imgObj = new WXImageObject();
			//设置文件路径
			imgObj.setImagePath(imagePath);
			//初始化一个WXMediaMessage 对象
			WXMediaMessage msg = new WXMediaMessage();
			//用 WXImageObject 对象初始化一个 WXMediaMessage 对象
			msg.mediaObject = imgObj;
			
			// The decoded image is scaled to exactly 150×150, ignoring aspect ratio, and then
			// recycled; the thumbnail itself is recycled inside bmpToByteArray. Any exception from
			// here to sendReq is caught and logged, and nothing further is sent.
			Bitmap bmp = BitmapFactory.decodeFile(imagePath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = bmpToByteArray(thumbBmp, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = scene;
			
			if(null == api) {
				L.e("please call getWXApi() before this method[sendImgToWx]");
			} else {
				api.sendReq(req);
			}
		} catch(Exception e) {
			L.e("WX share image fail!");
			e.printStackTrace();
		}
	}
	
	public void shareWebToWX(String title, String description,
			     String url, int scene, Bitmap thumbImage) { 
    	L.d("shareWebToWX");
    	
        WXWebpageObject webObj = new WXWebpageObject();
        webObj.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(); 
        msg.mediaObject = webObj;

        msg.title = title; 
        msg.description = description;
    	
		// thumbImage is recycled here, so the caller must not draw or reuse it afterward. Unlike
		// sendImgToWx, exceptions here are not caught.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumbImage, THUMB_SIZE, THUMB_SIZE, true);
		thumbImage.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("weburl");
		req.message = msg;
		req.scene = scene;
		
		if(null == api) {
			L.e("please call getWXApi() before this method[sendImgToWx]");
		} else {
			boolean b = api.sendReq(req);
			L.d("sendReq : " + b);
		}
	} 
	
	private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    // Compresses at JPEG quality 100 before recycling, since compress needs a bitmap that has
	    // not been recycled.
	    bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
	    if(needRecycle) {
	    	bmp.recycle();
	    }

	    byte[] result = output.toByteArray();
	    try {
	    	output.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
		return result;
	}
	
	private String buildTransaction(final String type) {
	    // Type "img" with a current time of 12345 ms gives "img12345"; a null type gives "12345".
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private void modifyFilePermission(String fileName) {
		try {
			File file = new File(fileName);
			if (file.exists()) {
				// exec starts the shell command and returns without waiting for it, and its exit
				// status is not read.
				String command = "chmod 777 " + file.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**************************UI***************************/
	public void toastShow(String text, Context ctx) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
	
	public void toastShow(int resId, Context ctx) {
		// Resolves the string resource through ctx and passes it to the text overload.
		toastShow(ctx.getResources().getString(resId), ctx);
	}

	/**************************Facebook***************************/
	public void fbSetup(Bundle savedInstanceState, Activity a) {
		// Drops any share left pending from an earlier setup.
		isShare = false;
		// Each fbOn method calls uiHelper, so none of them may run before this line.
		uiHelper = new UiLifecycleHelper(a, callback);
        uiHelper.onCreate(savedInstanceState);
        
        fbActivity = a;
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        Session session = Session.getActiveSession();
        // A token cached from an earlier login is reopened for reading with the shared callback,
        // restoring that session.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(a)
                    .setCallback(callback));
        }

        mAppEventsLogger = uiHelper.getAppEventsLogger();
        // Set last, so fbShare stays a no-op until setup has finished.
        isSetup = true;
	}
	
    public void fbOnActivityResult(int requestCode, int resultCode, Intent data) {
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            	L.e(String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            	L.i("Success!");
                FacebookDialog.getNativeDialogDidComplete(data);
                FacebookDialog.getNativeDialogCompletionGesture(data);
                FacebookDialog.getNativeDialogPostId(data);
            }
        });
    }

    public void fbOnResume() {
        uiHelper.onResume();
    }
    
    public void fbOnSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    public void fbOnPause() {
        uiHelper.onPause();
    }
    
    public void fbOnDestroy() {
    	// Cleared so that a status callback arriving after destruction no longer starts a share.
    	isSetup = false;
        uiHelper.onDestroy();
    }
	
    public void fbShare() {
    	if (!isSetup) {
    		return;
    	}
    	
    	L.d("fbshare");
        Session session = Session.getActiveSession();
        // A null or unopened session takes the login path; once it opens, the dialog is shown from
        // the status callback.
        if (session != null && session.getState().isOpened()) {
        	publishFeedDialog();
        } else {
        	loginFB();
        }
    }
	
	private void loginFB() {
        // The tracker is made once and reused, reporting session changes to the shared callback.
        if (null == sessionTracker) {
            sessionTracker = new SessionTracker(fbActivity, callback, null, false);
        }

        currentSession = sessionTracker.getSession();
        // A missing or closed session is replaced by a new one built with the app id and made the
        // active session, which fbShare checks on its next call.
        if (null == currentSession || currentSession.getState().isClosed()) {
            sessionTracker.setSession(null);
            Session newSession = new Session.Builder(fbActivity)
                    .setApplicationId("YOUR_FACEBOOK_APP_ID")
                    .build();
            Session.setActiveSession(newSession);
            currentSession = newSession;
        }
        
        // Opens for publishing with publish_actions, an everyone audience and no single sign-on
        // through an installed app; the result arrives in callback.
        if (!currentSession.isOpened()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(fbActivity);
            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
                openRequest.setPermissions(PERMISSIONS);
                openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                currentSession.openForPublish(openRequest);
            }
        }
        
    	// Set whether or not an open request was issued, so the next opened state seen by callback
    	// retries fbShare.
    	isShare = true;
	}
	
	/**
	 * The five feed fields and the two toast texts share one bundle, which the feed dialog
	 * receives whole. Each call overwrites the same keys.
	 */
	public void setBundle(String name, String caption, String description, String link, String picture, String success, String fail) {
		if(params == null) { 
			L.e("Bundle is null");
		} else {
			params.putString("name", name);
			params.putString("caption", caption);
			params.putString("description", description);
			params.putString("link", link);
			params.putString("picture", picture);
			params.putString("success", success);
			params.putString("fail", fail);
		}
	}
	
	private Bundle getBundle() {
		return params;
	}
	
	private void publishFeedDialog() {
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(fbActivity, Session.getActiveSession(), getBundle()))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Only a returned post id counts as success and ends the pending share. No
						// post id, a cancel (which also logs out) or any other error shows the
						// fail text and leaves isShare unchanged.
						if (error == null) {
							String postId = values.getString("post_id");
							if (postId != null) {
								isShare = false;
								toastShow(params.getString("success"), fbActivity);
							} else {
								toastShow(params.getString("fail"), fbActivity);
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							fbLogout();
							toastShow(params.getString("fail"), fbActivity);
						} else {
							toastShow(params.getString("fail"), fbActivity);
						}
					}
				}).build();

		feedDialog.show();
	}
	
	private void fbLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(fbActivity).setCallback(callback));
        } else {
            Session.openActiveSession(fbActivity, true, callback);
        }
	}
	
	/**
	 * Closing also clears the stored token, so the next fbSetup finds no cached token to reopen.
	 */
	private void fbLogout() {
		Session session  = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
	}

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
        	L.d("state : " + state.isOpened());
        	// An opened state acts only when a share is pending, and fbShare itself returns early
        	// once isSetup has been cleared.
        	if (state.isOpened()) {
        		// continue a share that was waiting for login
        		if (isShare) {
        			fbShare();
        		}
        	}
        	
            if (state.isClosed()) {
            	L.d("state is closed");
            }
        }
    };
}
