/*
 * Stand-in for the native game (libgame.so, C++, not in this repository). The game calls the static
 * entry points of Bubble, Cytalor, Util and SdkManager; these Robolectric shadows play the other
 * half: each native method of Bubble and Cytalor is answered here and recorded in calls, in order.
 */
package nativegame;

import hk.jalnedor.bubble.Bubble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalnedor.dev.plugins.Cytalor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame {
	/** Each native call as "name" or "name(arg, ...)". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** URLs the game refuses in webViewshouldStartLoadWithRequest; every other page may load. */
	public static final Set<String> refusedUrls = new HashSet<String>();
	/** The game server address the game hands the platform SDK. */
	public static String paymentAddress = "http://localhost/game/pay_notify";
	public static boolean startStage = false;

	public static void reset() {
		calls.clear();
		refusedUrls.clear();
		startStage = false;
	}

	static void record(String call) {
		calls.add(call);
	}

	@Implements(Bubble.class)
	public static class ShadowBubble extends org.robolectric.shadows.ShadowActivity {
		@Implementation
		protected void animationFinished() {
			record("animationFinished");
		}

		@Implementation
		protected void presentPvpReminder() {
			record("presentPvpReminder");
		}

		@Implementation
		protected void webViewClosed() {
			record("webViewClosed");
		}

		@Implementation
		protected static void webViewdidFailLoadWithError() {
			record("webViewdidFailLoadWithError");
		}

		@Implementation
		protected static void webViewLoadFinished() {
			record("webViewLoadFinished");
		}

		@Implementation
		protected static boolean webViewshouldStartLoadWithRequest(String url) {
			record("webViewshouldStartLoadWithRequest(" + url + ")");
			return !refusedUrls.contains(url);
		}
	}

	@Implements(Cytalor.class)
	public static class ShadowCytalor {
		@Implementation
		protected static String getPaymentAddress() {
			record("getPaymentAddress");
			return paymentAddress;
		}

		@Implementation
		protected static boolean isStartStage() {
			return startStage;
		}

		@Implementation
		protected static void loginSuccess(String uid, int state, String idHash) {
			record("loginSuccess(" + uid + ", " + state + ", " + idHash + ")");
		}

		@Implementation
		protected static void loginFailed() {
			record("loginFailed");
		}

		@Implementation
		protected static void setPurchaseDialog(String message) {
			record("setPurchaseDialog(" + message + ")");
		}

		@Implementation
		protected static void onPay() {
			record("onPay");
		}

		@Implementation
		protected static void setCurrentPaidPrice(String price) {
			record("setCurrentPaidPrice(" + price + ")");
		}
	}
}
