/*
 * Stand-in for Google Play's in-app billing service (v3) and its purchase screen. It answers
 * unpaid: its purchase screen only ever cancels; a paid purchase exists only when a test itself
 * delivers Google Play's activity result. Consumed purchase tokens are kept in consumed.
 */
package googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

public class PlayBillingService extends Service {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());

	/** Installs the service as Google Play would: resolvable by its BIND intent and bindable. */
	public static void install(Application app) {
		ComponentName name = new ComponentName("com.android.vending", PlayBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), name,
				Robolectric.setupService(PlayBillingService.class).onBind(null));
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle b = new Bundle();
			int response = isBillingSupported(apiVersion, packageName, type);
			b.putInt("RESPONSE_CODE", response);
			if (response == 0) {
				Intent i = new Intent(PlayBillingService.this, PurchaseActivity.class)
						.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
				b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			if (purchaseToken == null || purchaseToken.isEmpty() || consumed.contains(purchaseToken)) {
				return 8; // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
			}
			consumed.add(purchaseToken);
			return 0;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Google Play's purchase screen: no payment is ever made here, it answers cancelled. */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			finish();
		}
	}
}
