/*
 * Receives Firebase data messages and turns each one carrying a "message" value into a system
 * notification that opens CameraScrollviewActivity. Optional numeric fields in the payload are
 * parsed into extras for that activity. When an EventID is present, it is compared with the last
 * one stored in the "UserInfo" preferences so that repeated or older events are dropped. New
 * registration tokens are handed to APIClient.
 */
package ru.velsania.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.domru.videomonitoring.VideoApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.velsania.forpostplayer.R;

public class MyFcmListenerService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();

		String m = data.get("message");
		// Payloads without a message key produce no notification.
		if (m != null)
		    createNotification(getBaseContext(), m, data);
	}

	public void createNotification(Context context, String message, Map<String, String> data){

		// Nothing is shown while the camera activation screen marks itself as active.
		if (AddCameraActivationActivity.addCameraIsActive)
			return;
		// Millisecond time truncated to int, so notifications posted in different milliseconds get
		// different IDs and do not replace one another.
		final int NOTIFY_ID = (int)System.currentTimeMillis(); 
		String name = getResources().getString(R.string.app_name);

		Intent intent = new Intent(this, CameraScrollviewActivity.class);

		if (data.containsKey("EventID"))
		{
			// A non-numeric EventID throws NumberFormatException here, and so do the other numeric
			// fields parsed below.
			long eventID = Long.parseLong(data.get("EventID"));
			Log.d("", "eventID" + eventID);
			SharedPreferences globalPrefs = VideoApp.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			// An event is shown only if its ID is strictly greater than the stored one; with
			// lastEventID 41, messages for 40 or 41 are dropped, while 42 is shown and stored.
			if (eventID <= globalPrefs.getLong("lastEventID", 0))
				return;
			
			SharedPreferences.Editor editor = globalPrefs.edit();
			editor.putLong("lastEventID", eventID);
			editor.commit();
		}
		
		if (data.containsKey("CameraID"))
			intent.putExtra("CameraID", Integer.parseInt(data.get("CameraID")));

		if (data.containsKey("Time"))
			intent.putExtra("Time", Long.parseLong(data.get("Time")));
		
		if (data.containsKey("ImageEventID"))
			intent.putExtra("ImageEventID", Long.parseLong(data.get("ImageEventID")));
		
		if (data.containsKey("EventSubjectID"))
			intent.putExtra("EventSubjectID", Integer.parseInt(data.get("EventSubjectID")));
		
		// Starts the activity in a fresh task and clears whatever task it had before.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		PendingIntent pIntent;
		// From Android 12 on, a PendingIntent must state its mutability explicitly. The request
		// code is random in 0 to 99, and FLAG_UPDATE_CURRENT replaces the extras of an existing
		// PendingIntent that has the same code and an equal intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pIntent = PendingIntent.getActivity(this, (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		else
			pIntent = PendingIntent.getActivity(this, (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = null;
		
		// From Android 8 on, notifications need a channel, so the builder is given the channel ID
		// and the channel is registered with high importance; registering an existing ID again
		// does not raise its importance.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The vibration pattern 0, 100, 100, 200 means no delay, buzz for 100 ms, pause for
			// 100 ms, then buzz for 200 ms.
			builder = new NotificationCompat.Builder(this, "my_channel_01")
			.setSmallIcon(com.domru.videomonitoring.R.drawable.icon_cloud)
			.setContentTitle(name)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message))
			.setAutoCancel(true)
			.setSound(notificationSound)
			.setVibrate(new long[] { 0, 100, 100, 200 })
			.setContentIntent(pIntent)
			.setOnlyAlertOnce(false);		

			String channelId = "my_channel_01";
			NotificationChannel channel = new NotificationChannel(channelId, "channel name", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
		else
		{
			builder  = new NotificationCompat.Builder(this)
			.setSmallIcon(com.domru.videomonitoring.R.drawable.icon_cloud)
			.setContentTitle(name)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message))
			.setAutoCancel(true)
			.setSound(notificationSound)
			.setVibrate(new long[] { 0, 100, 100, 200 })
			.setContentIntent(pIntent)
			.setOnlyAlertOnce(false);
		}
		Notification notification = builder.build();
		notificationManager.notify(NOTIFY_ID, notification);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d("NEW_TOKEN",token);
		// Each refreshed token is handed to APIClient.
		APIClient.setPushToken(token);
	}

}
