/*
 * Collects messages for one notification id and reposts the whole notification on every build
 * call. addMessage prepends the text and sender and tracks the senders, while the setters let a
 * caller overwrite those counts instead. build picks the title and text from that state. It uses
 * an inbox layout for several stored messages and big text otherwise, and attaches broadcast
 * intents that carry the id. State lasts until clear is called.
 */
package rikka.notificationforqq;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationBuilder {

	/**
	 * Serves as the notification id, the PendingIntent request code and the "id" extra.
	 */
	private int mId;
	private String mDefaultTitle;

	private String mHeadString;

	private String mLastSender = null;
	private boolean mDifferentSender = false;

	private int mSendersCount = 0;
	private int mMessageCount;

	/**
	 * Parallel lists kept newest first: mSenders.get(i) belongs to mMessages.get(i), and a sender
	 * may be null.
	 */
	private List<String> mMessages = new ArrayList<>();
	private List<String> mSenders = new ArrayList<>();

	public NotificationBuilder(int id, String defaultTitle) {
		mId = id;
		mDefaultTitle = defaultTitle;
	}

	public void addMessage(String sender, String message) {
		mMessages.add(0, message);
		mSenders.add(0, sender);

		// For example, senders "A", "A", "B" give mSendersCount 2 and mDifferentSender true; a
		// null sender after a named one marks mixed senders without raising the count.
		if (sender == null && mLastSender != null) {
			mDifferentSender = true;
		} else if (mLastSender == null) {
			mLastSender = sender;
			mSendersCount++;
		} else if (!sender.equals(mLastSender)) {
			mDifferentSender = true;
			mLastSender = sender;
			mSendersCount++;
		}

		// Overrides any value given earlier to setMessageCount.
		mMessageCount = mMessages.size();
	}

	public void removeMessage(int position) {
		// Positions past the end are ignored, and both lists drop the same index so they stay
		// aligned.
		if (mMessages.size() > position) {
			mMessages.remove(position);
			mSenders.remove(position);
			mMessageCount = mMessages.size();
		}
	}

	/**
	 * Also resets the collapsed-mode head string and counts, but leaves the posted notification
	 * up.
	 */
	public void clear() {
		mMessageCount = 0;
		mSendersCount = 0;
		mLastSender = null;
		mDifferentSender = false;
		mMessages.clear();
		mSenders.clear();
		mHeadString = null;
	}

	public void setDifferentSender(boolean differentSender) {
		mDifferentSender = differentSender;
	}

	public void setSendersCount(int sendersCount) {
		mSendersCount = sendersCount;
	}

	public void setMessageCount(int messageCount) {
		mMessageCount = messageCount;
	}

	public void setHeadString(String headString) {
		mHeadString = headString;
	}

	public void build(Context context, Bitmap largeIcon) {
		String contentTitle = null;
		String contentText = null;

		// For example, 5 messages from 3 senders give the default title and messages_format filled
		// with 5 and 3. Otherwise the title is the last sender or the default, and the text is the
		// lone message or a count.
		if (mDifferentSender && mSendersCount > 1) {
			contentTitle = mDefaultTitle;
			contentText = String.format(context.getString(R.string.messages_format), mMessageCount, mSendersCount);
		} else {
			if (mLastSender == null) {
				contentTitle = mDefaultTitle;
			} else {
				contentTitle = mLastSender;
			}

			// The list size decides between single and counted text, but the number shown is
			// mMessageCount, which a caller may have set.
			if (mMessages.size() != 1) {
				contentText = String.format(context.getString(R.string.message_format), mMessageCount);
			} else {
				contentText = mMessages.get(0);
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notify_icon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setContentIntent(getContentIntent(context))
				.setDeleteIntent(getDeleteIntent(context))
				.setAutoCancel(true);

		//Priority
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The priority is stored as a string, and the default "1" equals
		// NotificationCompat.PRIORITY_HIGH, so vibration is on unless a lower priority is chosen.
		int priority = Integer.parseInt(sharedPreferences.getString("priority", "1"));
		builder.setPriority(priority);
		//Enable vibrate if priority >= high
		if (priority >= NotificationCompat.PRIORITY_HIGH) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		//Color theme
		builder.setColor(0xFF2CA5E0);

		//Avatar
		if (!mDifferentSender && largeIcon != null) {
			// Notifications with mixed senders never get the large icon.
			builder.setLargeIcon(largeIcon);
		}

		if (mMessages.size() > 1) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			// With mixed senders, the expanded view uses the default title and prefixes each line
			// with its sender, unless that sender is null.
			if (mDifferentSender) contentTitle = mDefaultTitle;
			inboxStyle.setBigContentTitle(contentTitle);

			if (mHeadString != null) {
				// In collapsed mode, the head string is the first line, above the stored messages.
				inboxStyle.addLine(mHeadString + "…");
			}

			for (int i = 0; i < mMessages.size(); i++) {
				inboxStyle.addLine(mDifferentSender && mSenders.get(i) != null ? String.format("%s: %s",  mSenders.get(i), mMessages.get(i)) : mMessages.get(i));
			}

			inboxStyle.setSummaryText(contentText);
			builder.setStyle(inboxStyle);

		} else {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(contentText);
			builder.setStyle(bigTextStyle);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same id replaces the previous notification rather than adding another.
		notificationManager.notify(mId, builder.build());
	}

	// The request code is the notification id so each notification keeps its own PendingIntent
	protected PendingIntent getContentIntent(Context context) {
		Intent i = new Intent("NOTIFICATION_CLICKED_ACTION");
		i.setPackage(context.getPackageName());
		i.putExtra("id", mId);
		return PendingIntent.getBroadcast(context, mId, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	protected PendingIntent getDeleteIntent(Context context) {
		// This uses the same request code as the content intent, but the different action keeps
		// the two PendingIntents from replacing each other.
		Intent i = new Intent("NOTIFICATION_DELETED_ACTION");
		i.setPackage(context.getPackageName());
		i.putExtra("id", mId);
		return PendingIntent.getBroadcast(context, mId,  i, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
