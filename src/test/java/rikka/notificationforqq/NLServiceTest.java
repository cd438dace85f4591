/*
 * Drives NLService under Robolectric by feeding it hand-built StatusBarNotifications and then
 * reading back what it posted through the shadow NotificationManager. post registers each
 * notification as active on the service shadow before calling onNotificationPosted, so the tests
 * can see whether the service cancelled it. posted reads the merged result by id: in these tests
 * id 0 carries chat messages and id 1 carries computer notices. assertShows compares title and
 * text, and also the expanded lines in newest-first order when any lines are given.
 */
package rikka.notificationforqq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

	/**
	 * The other package names looped over in qqMessagesAreCancelledAndMerged are expected to be
	 * merged into the same notification as this one.
	 */
	private static final String QQ = "com.tencent.mobileqq";

	private NLService service;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		// setupService runs onCreate, so the service can take onNotificationPosted calls before
		// any test posts.
		service = Robolectric.setupService(NLService.class);
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void post(String packageName, String title, String text) {
		Notification notification = new Notification();
		notification.extras.putString(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		Intent open = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.contentIntent = PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_IMMUTABLE);
		// Every notification in a test shares id 1 and a null tag, so only the package name tells
		// them apart.
		StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0,
				notification, Process.myUserHandle(), 0);
		// Adding to the shadow first lets getActiveNotifications return it, which is how tests
		// check whether the service cancelled the original.
		shadowOf(service).addActiveNotification(sbn);
		service.onNotificationPosted(sbn);
	}

	private Notification posted(int id) {
		return shadowOf(notificationManager).getNotification(id);
	}

	private static String text(Notification notification, String key) {
		// String.valueOf turns a missing extra into the text "null" rather than throwing.
		return String.valueOf(notification.extras.getCharSequence(key));
	}

	private static void assertShows(Notification notification, String title, String text, String... lines) {
		assertEquals(title, text(notification, Notification.EXTRA_TITLE));
		assertEquals(text, text(notification, Notification.EXTRA_TEXT));
		CharSequence[] shown = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// With no expected lines the expanded list is not checked at all, so single-message cases
		// are judged only on title and text.
		if (lines.length > 0) {
			assertArrayEquals(lines, Arrays.stream(shown).map(String::valueOf).toArray());
		}
	}

	@Test
	public void notificationOfAnotherAppIsLeftAlone() {
		post("com.example.chat", "Alice", "hello");

		// Nothing is posted and the foreign notification stays active, so the service neither
		// copied nor cancelled it.
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertEquals(1, service.getActiveNotifications().length);
	}

	@Test
	public void qqMessagesAreCancelledAndMerged() {
		// The count suffix in the title is stripped, so the merged notification shows just Alice.
		post(QQ, "Alice (2条新消息)", "hi");
		assertShows(posted(0), "Alice", "hi");
		assertEquals(R.drawable.notify_icon, posted(0).getSmallIcon().getResId());

		String[] others = {"com.tencent.qqlite", "com.tencent.minihd.qq", "com.tencent.qq.kddi", "com.tencent.mobileqqi"};
		for (String packageName : others) {
			post(packageName, "Alice", "again");
		}
		// Five posts from one sender give title Alice and message_format with 5, and every source
		// notification has been cancelled.
		assertEquals(0, service.getActiveNotifications().length);
		assertShows(posted(0), "Alice", service.getString(R.string.message_format, 5));

		// A second sender switches the title to QQ with messages_format(6, 2), meaning six
		// messages from two contacts, listed newest first.
		post(QQ, "Bob", "yo");
		assertShows(posted(0), "QQ", service.getString(R.string.messages_format, 6, 2),
				"Bob: yo", "Alice: again", "Alice: again", "Alice: again", "Alice: again", "Alice: hi");
	}

	@Test
	public void foldedSummaryShowsItsCountsUntilTheNextMessage() throws Exception {
		post(QQ, "Alice", "a");
		post(QQ, "Bob", "b");
		// This summary's totals, 7 and 3, replace the counted 2 messages from 2 contacts, and an
		// ellipsis line stands in for the unlisted messages.
		post(QQ, "QQ", "有 3 个联系人给你发过来7条新消息");
		assertShows(posted(0), "QQ", service.getString(R.string.messages_format, 7, 3),
				service.getString(R.string.messages_from_other_contacts) + "…", "Bob: b", "Alice: a");

		post(QQ, "Carol", "c");
		assertShows(posted(0), "Carol", "c");

		// Dismissing clears the state, so a later summary with 1 contact and 3 messages uses the
		// singular message_format.
		posted(0).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		post(QQ, "QQ", "有 1 个联系人给你发过来3条新消息");
		assertShows(posted(0), "QQ", service.getString(R.string.message_format, 3));
	}

	@Test
	public void notificationWithoutTitleOrTextIsMerged() {
		// A missing title falls back to QQ, and a missing text later shows as an empty line.
		post(QQ, null, "hi");
		assertShows(posted(0), "QQ", "hi");
		post(QQ, "Alice", null);
		assertShows(posted(0), "Alice", service.getString(R.string.message_format, 2), "", "hi");
	}

	@Test
	public void computerNoticesGoToTheirOwnNotification() {
		// The sign-in notice goes to id 1 with its text replaced, and the chat notification at id
		// 0 is never created.
		post(QQ, "你的帐号在电脑登录", "ignored");
		assertShows(posted(1), "QQ", service.getString(R.string.sign_in_computer));

		post(QQ, "我的电脑", "file.txt");
		assertShows(posted(1), service.getString(R.string.my_computer), service.getString(R.string.message_format, 2),
				"file.txt", service.getString(R.string.sign_in_computer));
		assertNull(posted(0));
	}

	@Test
	public void tappingOrDismissingClearsTheMessages() throws Exception {
		post(QQ, "Alice", "a");
		// send only queues the intent; idling the main looper delivers it, so the started activity
		// and the cleared list become visible.
		posted(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(service.getApplication()).getNextStartedActivity());

		post(QQ, "Bob", "b");
		assertShows(posted(0), "Bob", "b");
		posted(0).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		post(QQ, "Carol", "c");
		assertShows(posted(0), "Carol", "c");
	}

	@Test
	public void priorityPreferenceSetsPriorityAndVibration() {
		post(QQ, "Alice", "a");
		// With no stored preference the service uses high priority with vibration, while priority
		// "0" gives default priority and no vibration bit.
		assertEquals(Notification.PRIORITY_HIGH, posted(0).priority);
		assertEquals(Notification.DEFAULT_VIBRATE, posted(0).defaults & Notification.DEFAULT_VIBRATE);

		PreferenceManager.getDefaultSharedPreferences(service).edit().putString("priority", "0").commit();
		post(QQ, "Alice", "b");
		assertEquals(Notification.PRIORITY_DEFAULT, posted(0).priority);
		assertEquals(0, posted(0).defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void removeMessageRemovesThatPosition() {
		NotificationBuilder builder = new NotificationBuilder(0, "QQ");
		builder.addMessage("Alice", "m1");
		builder.addMessage("Alice", "m2");
		builder.addMessage("Alice", "m3");
		// Positions count from the newest message: after m1, m2, m3 the list reads m3, m2, m1, so
		// index 2 removes m1.
		builder.removeMessage(2);
		builder.build(service, null);

		assertShows(posted(0), "Alice", service.getString(R.string.message_format, 2), "m3", "m2");
	}
}
