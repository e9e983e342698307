/*
 * Builds the settings menu as sections within a single list. onCreate decides which entries to
 * show from the APIClient user settings, the camera list and the notification settings, and each
 * addItems call appends a title adapter and an entry adapter to mergeAdapter. Every entry row
 * carries its integer key as its view tag, and the click listener maps that key to the screen it
 * opens. The add-camera entry opens a network-choice dialog that starts the add-camera flow with
 * request code 3. onActivityResult then reads the static camera ID that flow leaves, and either
 * passes it back and closes or shows the dialog again. A footer shows the app version.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.domru.videomonitoring.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsListActivity extends NavActivity {
    private ListView listView = null;
    /**
     * Keys and labels for the first section. LinkedHashMap keeps insertion order, and that order
     * becomes the row order.
     */
    private LinkedHashMap<Integer, String> settingsItems = new LinkedHashMap<Integer, String> ();
    private Activity thisActivity = this;
    /**
     * Holds each section's title adapter and entry adapter in the order addItems appends them.
     */
    private MergeAdapter mergeAdapter = new MergeAdapter();

    /**
     * Keys stored in row tags and compared in the click listener, so each must be distinct. A key
     * only gets a row if onCreate puts it into a map that is passed to addItems.
     */
    private int SETTINGS_PASSWORD = 1;
    private int SETTINGS_PROFILE = 2;
    private int SETTINGS_NOTIFICATIONS = 3;
    private int SETTINGS_VIDEO = 4;
    private int SETTINGS_FEEDBACK = 5;
    private int SETTINGS_SIP = 6;
    private int SETTINGS_ADD_CAMERA = 7;
    private int SETTINGS_HELP = 8;
    private int SETTINGS_NOTIFICATIONS_MODE_BUTTON = 9;
    private int SETTINGS_SET_BITRATE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Профиль
        if ((APIClient.userSettings != null) && ((APIClient.userSettings.isNull("CanChangeOwnInfo")) || (APIClient.userSettings.optInt("CanChangeOwnInfo") == 1)))
            settingsItems.put(SETTINGS_PROFILE, getResources().getString(R.string.private_settings));
        // The intercom entry shows whenever a Sip value is present and not null.
        if ((APIClient.userSettings != null) && (!APIClient.userSettings.isNull("Sip"))) //SIP
            settingsItems.put(SETTINGS_SIP, getResources().getString(R.string.intercom));
        if ((APIClient.userSettings != null) && (!APIClient.userSettings.isNull("AllowPnpCameraActivation"))) { //Настройка bitrate
             if (APIClient.userSettings.optInt("AllowPnpCameraActivation") == 1) {
                 JSONArray cameras = null;
                 // Prefers the camera list already held by the live camera screen instance, and
                 // only falls back to APIClient.getCameras() when that is absent.
                 if (null != CameraScrollviewActivity.thisActivity && CameraScrollviewActivity.thisActivity.allCameras != null)
                     cameras = CameraScrollviewActivity.thisActivity.allCameras;

                 if (cameras == null)
                     cameras = APIClient.getCameras();

                 boolean ShowSetBitrateSettings = false;
                 if (null != cameras) {
                     // The bitrate entry needs at least one camera with IsPnP equal to 1. For
                     // example, cameras with IsPnP 0, 1, 0 stop the loop at index 1 and show the
                     // entry. Null array entries are skipped.
                     for (int i = 0; i < cameras.length(); i++) {
                         JSONObject camera = cameras.optJSONObject(i);
                         if (null != camera && camera.optInt("IsPnP") == 1) {
                             ShowSetBitrateSettings = true;
                             break;
                         }
                     }
                 }

                 if (ShowSetBitrateSettings)
                     settingsItems.put(SETTINGS_SET_BITRATE, getResources().getString(R.string.camera_bitrate_settings));
            }
        }
        // Called even when no entry qualified, so the section title is still added.
        addItems(settingsItems, getResources().getString(R.string.profile).toUpperCase());

        // Настройки уведомлений
        JSONObject settings = APIClient.getNotificationSettings();
        // The notifications section, with its two entries, is added only when notification
        // settings are available.
        if (settings != null) {
            LinkedHashMap<Integer, String> notificationsSettingsItems = new LinkedHashMap<Integer, String>();
            notificationsSettingsItems.put(SETTINGS_NOTIFICATIONS, getResources().getString(R.string.notifications));
            notificationsSettingsItems.put(SETTINGS_NOTIFICATIONS_MODE_BUTTON, getResources().getString(R.string.notifications_mode_button));
            addItems(notificationsSettingsItems, getResources().getString(R.string.notifications).toUpperCase());
        }

        listView = (ListView) findViewById(R.id.settings_listview);
        listView.setAdapter(mergeAdapter);
        listView.setScrollContainer(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keys come from the row tags set in addItems rather than from position, since
                // positions in the merged list span every added adapter. Rows without a tag do
                // nothing.
                Object tag = view.getTag();
                if (tag != null) {
                    int key = (int)tag;
                    if (key == SETTINGS_PASSWORD) {
                        // Настройки пароля
                        Intent intent = new Intent(thisActivity, PasswordSettingsActivity.class);
                        thisActivity.startActivity(intent);
                    }
                    else if (key == SETTINGS_PROFILE) {
                        // Профиль
                        Intent intent = new Intent(thisActivity, UserSettingsActivity.class);
                        thisActivity.startActivity(intent);
                    }
                    else if (key == SETTINGS_NOTIFICATIONS) {
                        // Настройки уведомлений
                        Intent intent = new Intent(thisActivity, NotificationSettingsActivity.class);
                        thisActivity.startActivity(intent);
                    }
                    else if (key == SETTINGS_NOTIFICATIONS_MODE_BUTTON) {
                        // Настройки режима
                        Intent intent = new Intent(thisActivity, NotificationsModeButtonSettingsActivity.class);
                        thisActivity.startActivity(intent);
                    }
                    else if (key == SETTINGS_FEEDBACK) {
                        // Поддержка
                        Intent intent = new Intent(thisActivity, SupportRequestActivity.class);
                        thisActivity.startActivity(intent);
                    }
                    else if (key == SETTINGS_ADD_CAMERA) {
                        addCamera();
                    }
                    else if (key == SETTINGS_HELP) {
                        // Помощь
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wiki.example/index.php"));
                        // Opens the help page in whichever app handles the view action.
                        startActivity(browserIntent);
                    }
                    else if (key == SETTINGS_SET_BITRATE) {
                        // Настройка bitrate
                        Intent intent = new Intent(thisActivity, SetBitrateSettingsActivity.class);
                        thisActivity.startActivity(intent);
                    }
                }
            }
        });

        TextView versionTextView = (TextView) findViewById(R.id.version_textview);

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // Shows the name and code together; for example, versionName 2.1 with versionCode 40
            // gives "2.1 (40)".
            versionTextView.setText(info.versionName + " " + "("+info.versionCode+")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version text stays as it is in the layout.
            e.printStackTrace();
        }

    }

    protected void addItems(LinkedHashMap<Integer, String> items, String title) {
        // Splits the map into parallel lists in iteration order, so values.get(i) is shown at row
        // i and keys.get(i) is that row's tag.
        final List<Integer> keys = new ArrayList<Integer>();
        List<String> values = new ArrayList<String>();
        for (int key : items.keySet()) {
            keys.add(key);
            values.add(items.get(key));
        }

        // Добавляем раздел настроек с заголовком
        final SettingsListActivity thisActivity = this;
        // Each row is drawn by the stock one-line layout and is then given the
        // settings_item_icon_grey drawable on its right at 30 by 30 pixels, the title color, and
        // its key as tag.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Иконка справа
                TextView textView = (TextView) view;
                Drawable img = ContextCompat.getDrawable(thisActivity, R.drawable.settings_item_icon_grey);
                img.setBounds(0, 0, 30, 30); //TODO remove hardcoded values
                textView.setCompoundDrawables(null, null, img, null);
                textView.setTextColor(getResources().getColor(R.color.title_color));
                textView.setTag(keys.get(position));
                return view;
            }
        };
        // The title adapter is added first so the header sits above its entries.
        mergeAdapter.addAdapter(new ListTitleAdapter(this, title, arrayAdapter));
        mergeAdapter.addAdapter(arrayAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 3 is the request code that the addCamera dialog buttons use.
        if (requestCode == 3) {
            // The add-camera screens leave their outcome in the static
            // AddCameraBaseActivity.cameraID. A positive value is put as the cameraID extra on
            // this screen's own launch intent, returned with RESULT_OK, and the screen closes. A
            // negative value reopens the network dialog, and 0 does nothing.
            if (AddCameraBaseActivity.cameraID > 0) {
                intent = getIntent();
                intent.putExtra("cameraID", AddCameraBaseActivity.cameraID);
                setResult(RESULT_OK, intent);
                finish();
            } else if (AddCameraBaseActivity.cameraID < 0) {
                addCamera();
            }
        }
    }

    /**
     * Shows a dialog that neither Back nor an outside touch can close; only its three buttons do.
     * Wi-Fi and Ethernet each start AddCameraInstructionActivity for request code 3, with the wifi
     * extra set to true or false, and then dismiss the dialog.
     */
    protected void addCamera() {
        // Добавление камеры
        final Dialog dialog = new Dialog(thisActivity);
        dialog.setContentView(R.layout.dialog_add_camera_select_network);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button wifiButton = (Button)dialog.findViewById(R.id.wifi_button);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, AddCameraInstructionActivity.class);
                intent.putExtra("wifi", true);
                startActivityForResult(intent, 3);
                dialog.dismiss();
            }
        });
        Button ethernetButton = (Button)dialog.findViewById(R.id.ethernet_button);
        ethernetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, AddCameraInstructionActivity.class);
                intent.putExtra("wifi", false);
                startActivityForResult(intent, 3);
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    protected int getLayoutResourceID() {
        // Supplies the settings-list layout, which must contain settings_listview and
        // version_textview.
        return R.layout.activity_settings_list;
    }
}
