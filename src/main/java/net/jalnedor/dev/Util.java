/*
 * Static Android helpers for a Cocos2d-x app: a device-based unique id with a compact MD5
 * encoding, checks for billing, audio, screen density and listed device models, clipboard and URL
 * actions, sound length lookup, and choosing a storage directory by free megabytes. All state is
 * static, and setActivity must run before any method that reaches smActivity, or that call throws
 * NullPointerException. Storage choice goes from chooseStorageLocation through getDirFreeSize and
 * getExternalFreeSize down to getFreeSpace. getSoundDuration relies on createMediaplayer to open
 * either an absolute file path or an asset.
 */
package net.jalnedor.dev;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Util {
    /**
     * 64 symbols, one for each 6-bit value from 0 to 63 that IdHash computes.
     */
    private static byte[] DIGITS = {  
	    'a','b','c','d','e','f','g','h','i','j',  
	    'k','l','m','n','o','p','q','r','s','t',  
	    'u','v','w','x','y','z','0','1','2','3',  
	    '4','5','6','7','8','9','-','_','A','B',  
	    'C','D','E','F','G','H','I','J','K','L',  
	    'M','N','O','P','Q','R','S','T','U','V',  
	    'W','X','Y','Z' };

    private static Activity smActivity = null;
    
    public static void setActivity(Activity activity)
    {
    	smActivity = activity;
    }
    
    public static String generateUid()
    {
    	String device_id = ((TelephonyManager) smActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();  
    	String android_id = android.provider.Settings.Secure.getString(smActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
         
    	// String concatenation turns a null id into the text "null", so a missing id still yields
    	// a value. The millisecond time appended after the hash makes repeated calls differ.
    	String WholeID = "v" + device_id + android_id;
    	return IdHash(WholeID) + (new Date()).getTime();
    }
    
    // MD5 of the id, encoded 6 bits per character with DIGITS
    public static String IdHash(String pId)
    {
    	byte[] bs;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(pId.getBytes());
	        bs = md.digest();
	    } catch (NoSuchAlgorithmException e) {
	        // Without MD5, the prefixed raw id is returned, so the result is no longer a fixed
	        // length.
	        return "NOMD5" + pId;
	    }
	    StringBuffer sb = new StringBuffer();
	    // A 16-byte digest is 128 bits, read in 6-bit groups: 21 full groups plus a last group of
	    // 2 bits, giving 22 characters.
	    int total = bs.length * 8;
	    int i = 0;
	    while (i < total) {
	    	// head is how many of the group's bits are read before i advances by 6, and tail how
	    	// many after. At i=0, head is 0, so the first part is empty and the second part (i now
	    	// 6, still byte 0) takes byte 0's top 6 bits. At i=6, head=2 and tail=4, giving byte
	    	// 0's low 2 bits shifted left 4 plus byte 1's top 4. At i=18, tail is 0 and the mask
	    	// 255<<8 clears the whole next byte.
	    	int tail = (i + 6) % 8;
	    	int head = 6 - tail;
	    	int value = ((bs[i / 8] & 0xff) & ~(255 << head)) << tail;
	    	i += 6;
	    	// The last group starts at i=126, and i becomes 132, past 128. Byte 15's low 2 bits
	    	// are then used alone, padded with four zero bits.
	    	if (i < total) {
	    		value |= ((bs[i / 8] & 0xff) & (255 << (8 - tail))) >> (8 - tail);
	    	}
	    	sb.append((char)DIGITS[value]);
	    }
	    return sb.toString();
    }
    
    public static boolean isBillingAvailable()
    {
        PackageManager packageManager = smActivity.getPackageManager();
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        List<ResolveInfo> list = packageManager.queryIntentServices(billingIntent, 0);
        return list.size() > 0;
    }
    
    @SuppressWarnings("deprecation")
	public static void copyToClipboard(final String text)
    {
    	// The clipboard is set later on the UI thread, and this returns at once.
    	smActivity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	ClipboardManager clipboard = (ClipboardManager)smActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
    	        clipboard.setText(text);
    		}
    	});
    }
    
    public static int isAudioPlaying()
    {
        AudioManager am = (AudioManager) smActivity.getSystemService(Context.AUDIO_SERVICE);
        // Reports 1 while any app is playing music, not only this one.
        return am.isMusicActive() ? 1 : 0;
    }
    
    /**
     * Duration in milliseconds, or 0 when the path can't be opened or prepared. The player is
     * released once the duration is read.
     */
    public static int getSoundDuration(String pPath)
    {
    	MediaPlayer mp = createMediaplayer(pPath);
        int duration = 0;
        if(null == mp) {
        	duration = 0;
        } else {
        	duration = mp.getDuration();
        	mp.release();
        }
        return duration;
    }
    
    /**
     * Returns "" when the writable path has strictly more free MB than size; otherwise returns the
     * external storage path unless external storage reads 0 MB. With size 100: internal 150 gives
     * ""; internal 100 and external 30 logs a warning but still returns the external path;
     * unmounted external storage reads 0 and gives "".
     */
    public static String chooseStorageLocation(int size) { //size:MB
        if (getDirFreeSize(Cocos2dxHelper.getCocos2dxWritablePath()) > size) {
        	return "";
        }

        int size2 = getExternalFreeSize();

        if (size2 < size) {
            Log.w(Cocos2dxHelper.getCocos2dxPackageName(), "External storage size:" + size2 + "MB, may not have enough space to save app's data");
            if (size2 == 0)
            	return "";
        }

        return Environment.getExternalStorageDirectory().getPath();
    }
    
    public static boolean openUrl(String url) {
    	Log.e("Rate url:", url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        boolean rtn = true;
        try {
            // Pins the stock browser component; if it is absent, any browser opens the URL. With
            // none, startActivity throws ActivityNotFoundException and this returns false. Other
            // exceptions propagate.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            if (smActivity.getPackageManager().resolveActivity(intent, 0) == null)
                intent.setComponent(null);
            smActivity.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            Log.w(Cocos2dxHelper.getCocos2dxPackageName(), "can't open " + url);
            rtn = false;
        }
        return rtn;
    }
    
    public static int getDensityDpi()
    {
    	return smActivity.getResources().getDisplayMetrics().densityDpi;
    }
    
    /**
     * Only a match is cached; while no model matches, the value stays -1 and the loop reruns on
     * every call.
     */
    private static int sIsProblemModel = -1; //-1:not found in problem models (or not checked yet), 1:found in problem models
    public static boolean hasVideoProblem() {
    	if (sIsProblemModel == -1) {
    		String[] modelStrings = new String[]{
                    "GT-I9100", "SC-02B"
            };

            String deviceModel = Cocos2dxHelper.getDeviceModel();

            for (String s : modelStrings) {
                if (deviceModel.equals(s)) {
                	sIsProblemModel = 1;
                    break;
                }
            }
    	}
    	
        return sIsProblemModel == 1;
    }
    
    public static boolean disableHardwareAcceleration(View pView) {
    	boolean bRet = true;
    	try {
    		// The method is looked up by reflection. Where View has no setLayerType(int, Paint),
    		// the lookup throws and this returns false instead of failing; any invocation error
    		// also gives false.
    		Method method = pView.getClass().getMethod("setLayerType", int.class, Paint.class);
    		method.invoke(pView, View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
        	bRet = false;
        }
    	
    	return bRet;
    }
    
    private static int getExternalFreeSize() {
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	return getDirFreeSize(Environment.getExternalStorageDirectory().getPath());
        }

        return 0;
    }
    
    private static int getDirFreeSize(String dir) { //M bytes
        File sdDirectory = new File(dir);
        if (!sdDirectory.canWrite()) {
            return 0;
        }
        
        long size = getFreeSpace(dir) / 1024 / 1024;
        return (int) size;
    }
    
    private static long getFreeSpace(String file) {
        StatFs sf = new StatFs(file);
        // Casting before multiplying keeps the product in long: 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, above int's maximum of 2,147,483,647.
        return (long) sf.getFreeBlocks() * sf.getBlockSize();
    }

    /**
     * Paths starting with "/" are opened as files, and anything else as an asset name. prepare()
     * runs synchronously, and on any exception the player is released and null returned, which
     * getSoundDuration turns into 0.
     */
    private static MediaPlayer createMediaplayer(String pPath) {
    	MediaPlayer mediaPlayer = new MediaPlayer();
    	try {
			if(pPath.startsWith("/")) { // sd card
				FileInputStream fis = new FileInputStream(pPath);
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			} else { // assets
				AssetFileDescriptor assetFileDescritor = smActivity.getAssets().openFd(pPath);
				mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(),assetFileDescritor.getLength());
				assetFileDescritor.close();
			}
			mediaPlayer.prepare();
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
    	return mediaPlayer;
    }
}
