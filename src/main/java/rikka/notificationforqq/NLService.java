/*
 * Removes notifications from a fixed set of packages and republishes their content through two
 * NotificationBuilder slots: computer sign-in and "我的电脑" messages go to TYPE_MY_COMPUTER, and all
 * others go to TYPE_ALL. parseNotification switches TYPE_ALL into a counts-only mode while the
 * source shows its collapsed summary. Each slot keeps the source's contentIntent. The inner
 * receivers clear a slot when its notification is tapped or dismissed, and a tap then fires the
 * kept intent.
 */
package rikka.notificationforqq;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NLService extends NotificationListenerService {

	/**
	 * True while the source shows its collapsed multi-contact summary; leaving that state clears
	 * the TYPE_ALL builder.
	 */
	private boolean mIsCollapseMsg;  //是否是折叠消息
	private int mMessageCount;
	private int mSenderCount;
	/**
	 * Both arrays are indexed by TYPE_ALL and TYPE_MY_COMPUTER, which are also the builders'
	 * notification ids, so a receiver's "id" extra indexes them directly.
	 */
	private NotificationBuilder[] mNotificationBuilder = new NotificationBuilder[2];
	/*00-收到的消息
	01-电脑登录信息*/
	private PendingIntent[] mPendingIntent = new PendingIntent[2];
	/*00-收到的消息
	01-电脑登录信息*/
	private BroadcastReceiver mClickedReceiver = new NotificationClickedBroadcastReceiver();
	private BroadcastReceiver mDeleteReceiver = new NotificationDeleteBroadcastReceiver();

	private static final int TYPE_ALL = 0;
	private static final int TYPE_MY_COMPUTER = 1;

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationBuilder[TYPE_ALL] = new NotificationBuilder(TYPE_ALL, "QQ");
		mNotificationBuilder[TYPE_MY_COMPUTER] = new NotificationBuilder(TYPE_MY_COMPUTER, "QQ");

		// These actions must match the ones NotificationBuilder puts on its content and delete
		// intents.
		registerReceiver(mClickedReceiver,new IntentFilter("NOTIFICATION_CLICKED_ACTION"));
		registerReceiver(mDeleteReceiver,new IntentFilter("NOTIFICATION_DELETED_ACTION"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mClickedReceiver);
		unregisterReceiver(mDeleteReceiver);
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		super.onNotificationPosted(sbn);

		if (sbn.getPackageName().equals("com.tencent.mobileqq") ||
			sbn.getPackageName().equals("com.tencent.qqlite") ||
			sbn.getPackageName().equals("com.tencent.minihd.qq") ||
			sbn.getPackageName().equals("com.tencent.qq.kddi") ||
			sbn.getPackageName().equals("com.tencent.mobileqqi")) {

			final Bundle extras = sbn.getNotification().extras;
			String title = extras.getString(Notification.EXTRA_TITLE);
			// The text defaults to empty so the regex in parseNotification never gets null, but
			// the title may still be null.
			String text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
			Log.i("QQNotification", String.format("title: %s text: %s", title, text));

			// The original is dropped so only the rebuilt notification stays; the key-based
			// overload needs API 21, so older releases identify it by package, tag and id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				cancelNotification(sbn.getKey());
			else
				cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());

			parseNotification(sbn, title, text);
		}
	}

	public void parseNotification(StatusBarNotification sbn, String title, String text) {
		// For example, "有 3 个联系人给你发过来5条新消息" gives mSenderCount 3 from group 1 and mMessageCount 5
		// from group 2.
		Pattern pattern = Pattern.compile("有 (\\d+) 个联系人给你发过来(\\d+)条新消息");
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			mMessageCount = Integer.parseInt(matcher.group(2));
			mSenderCount = Integer.parseInt(matcher.group(1));

			if (!mIsCollapseMsg) {
				mIsCollapseMsg = true;
			}

		} else if (mIsCollapseMsg) {
			// A normal message after a summary empties TYPE_ALL, so the counts-only view does not
			// mix with the new messages.
			mIsCollapseMsg = false;
			mNotificationBuilder[TYPE_ALL].clear();
		}

		if (title != null) {
			// For example, "X (2条新消息)" becomes "X", so repeated notifications from one chat share
			// one sender name in the builder.
			title = title.replaceAll(" \\(\\d+条新消息\\)", "");
		}

		if ("你的帐号在电脑登录".equals(title) || "我的电脑".equals(title)) {
			if ("你的帐号在电脑登录".equals(title)) {
				mNotificationBuilder[TYPE_MY_COMPUTER].addMessage(null, getString(R.string.sign_in_computer));
			} else {
				mNotificationBuilder[TYPE_MY_COMPUTER].addMessage(getString(R.string.my_computer), text);
			}

			mPendingIntent[TYPE_MY_COMPUTER] = sbn.getNotification().contentIntent;
			mNotificationBuilder[TYPE_MY_COMPUTER].build(this, null);

		} else {

			// Collapsed mode stores no text; it overwrites the counts with the parsed totals and
			// shows a head line above any messages already held.
			if (mIsCollapseMsg) {
				mNotificationBuilder[TYPE_ALL].setMessageCount(mMessageCount);
				mNotificationBuilder[TYPE_ALL].setSendersCount(mSenderCount);
				mNotificationBuilder[TYPE_ALL].setDifferentSender(true);
				mNotificationBuilder[TYPE_ALL].setHeadString(getString(R.string.messages_from_other_contacts));
			} else {
				mNotificationBuilder[TYPE_ALL].addMessage(title, text);
			}

			mPendingIntent[TYPE_ALL] = sbn.getNotification().contentIntent;
			mNotificationBuilder[TYPE_ALL].build(this, sbn.getNotification().largeIcon);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		super.onNotificationRemoved(sbn);
	}

	/**
	 * Empties the slot named by the "id" extra (0 if absent, ignored if out of range), then sends
	 * the stored source intent if there is one; a canceled intent is only logged.
	 */
	public class NotificationClickedBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", 0);
			if (id < 0 || id >= mNotificationBuilder.length) {
				return;
			}
			mNotificationBuilder[id].clear();

			if (mPendingIntent[id] == null) {
				return;
			}

			try {
				mPendingIntent[id].send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A dismissal only empties the slot, so the next message starts a fresh notification.
	 */
	public class NotificationDeleteBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", 0);
			if (id < 0 || id >= mNotificationBuilder.length) {
				return;
			}
			mNotificationBuilder[id].clear();
		}
	}
}
