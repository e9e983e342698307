/*
 * Support and feedback form built on SettingsActivity. Its save() runs on the base class's
 * background task, composes a message from the rating bar, the contact field and the text,
 * attaches a technical report, and posts it through APIClient. The static logMessages list is a
 * process-wide in-memory log that any code can append to with addLogMessage, and getTechInfo
 * copies it, newest first, after the app and device details. The screen can offer a camera picker
 * filled from a JSON cameras extra, and three buttons open outside chat links.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class SupportRequestActivity extends SettingsActivity {
	/**
	 * Bounded to 1000 entries by addLogMessage, which drops the oldest first.
	 */
	public static ArrayList<String> logMessages = new ArrayList<String>();
	
	private int cameraID = 0;
	private String techInfo = "";
	private Activity thisActivity = null;
	private int rating = 0;
	private JSONArray cameras = null;
	
	public static void addLogMessage(String message) {
		Log.d("FORPOST", message);
        // Removing before adding keeps the size at or below 1000.
        if (logMessages.size() >= 1000)
        	logMessages.remove(0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		// Messages longer than 512 characters are cut to their first 511; for example, a
		// 600-character message keeps 511 characters.
		logMessages.add(sdf.format(new Date()) + " - " + (message.length() > 512 ? message.substring(0, 511) : message));
	}
    
	public static void addLogMessageToFile(String message) {
        // Relative path. The file is created if it is absent, and each call reopens it in append
        // mode and writes one timestamped line. IO errors are only printed.
        File sdCard = new File("sdcard" + File.separator + "forpost.log");
        if ((!sdCard.exists())) {
        	try {
				sdCard.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
    	try {
            BufferedWriter out = new BufferedWriter(new FileWriter(sdCard, true));
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        	out.append(sdf.format(new Date()) + " - " + message);
        	out.newLine();
            out.close();
    	} catch (IOException e){
    		e.printStackTrace();
    	}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	thisActivity = this;

        findViewById(R.id.button_telegram).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openExternalUrl("https://t.me/ExampleSupportBot");
            }
        });
        findViewById(R.id.button_whatsapp).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openExternalUrl("https://wa.me/70000000000");
            }
        });
        findViewById(R.id.button_chat).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openExternalUrl("https://support.example/?openchat");
            }
        });

		// The picker is filled only when the cameras extra parses as a non-empty JSON array and
		// currentCameraNumber (0 when absent) is a valid index. A camera without a Name throws
		// before setAdapter, which leaves the picker with no adapter.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String camerasString = bundle.getString("cameras");
			if (camerasString != null) {
				try {
					cameras = new JSONArray(camerasString);
					if ((cameras != null) && (cameras.length() > 0)) {
						int currentCameraNumber = bundle.getInt("currentCameraNumber");
						if ((currentCameraNumber >= 0) && (currentCameraNumber < cameras.length())) {
							ArrayList<String> camerasArray = new ArrayList<String>();
							for (int i = 0; i < cameras.length(); i++)
								camerasArray.add(cameras.getJSONObject(i).getString("Name"));
							ArrayAdapter cameraAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, camerasArray);
							cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

							final Spinner spinner = (Spinner) findViewById(R.id.camera_spinner);
							spinner.setAdapter(cameraAdapter);
							spinner.setSelection(currentCameraNumber);
							// The selected row view exists only after layout, so its text color is
							// reapplied on every layout pass.
							spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									View v = spinner.getSelectedView();
									if (v != null)
										((TextView) v).setTextColor(getResources().getColor(R.color.title_color));
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		((Button)findViewById(R.id.save)).setText(getResources().getString(R.string.submit_form));

        // A positive Rating extra only changes the message hint; the rating that is sent is read
        // from the rating bar in save().
        rating = getIntent().getIntExtra("Rating", 0);
		if (rating > 0) {
            EditText messageEditText = (EditText) findViewById(R.id.message);
            messageEditText.setHint(getResources().getString(R.string.write_feedback));
        }
    }
    
    
    /**
     * Builds key=value lines in order: the app version name and code (left out if the lookup
     * fails), a blank line, device and build fields such as SCREEN=1080x1920, another blank line,
     * and then the log.
     */
    public static String getTechInfo(Activity activity) {
    	String info = "";	
    	
    	try {
    	    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    	    info += "APP_VERSION_NAME=" + pInfo.versionName + "\n";
    	    info += "APP_VERSION_CODE=" + pInfo.versionCode + "\n";
    	} catch (PackageManager.NameNotFoundException e1) {
    	    e1.printStackTrace();
    	}
    	
    	info += "\n";
    	
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        info += "SERIAL="		+ Build.SERIAL + "\n";
        info += "SCREEN="		+ Integer.toString(metrics.widthPixels) + 'x' + Integer.toString(metrics.heightPixels) + "\n";
        info += "OS_NAME="		+ System.getProperty("os.name") + "\n";
        info += "OS_VERSION="	+ System.getProperty("os.version") + "\n";
        info += "RELEASE="		+ Build.VERSION.RELEASE + "\n";
        info += "API_LEVEL="	+ Integer.toString(Build.VERSION.SDK_INT) + "\n";
        info += "BRAND="		+ Build.BRAND + "\n";
        info += "MANUFACTURER="	+ Build.MANUFACTURER + "\n";
        info += "DEVICE="		+ Build.DEVICE + "\n";
        info += "MODEL="		+ Build.MODEL + "\n";
        info += "PRODUCT="		+ Build.PRODUCT + "\n";
        info += "CPU_ABI="		+ Build.CPU_ABI + "\n";
        info += "CPU_ABI2="		+ Build.CPU_ABI2 + "\n";
        info += "HARDWARE="		+ Build.HARDWARE + "\n";
        info += "ID="			+ Build.ID + "\n";
        info += "HOST="         + Build.HOST + "\n";
        
        info += "\n";
        
        // последние 1000 сообщений лога FORPOST c меткой времени в обратном порядке
        for (int i = logMessages.size() - 1; i >= 0; i--)
            info += logMessages.get(i) + "\n";
    	
    	return info;
    }

    @Override
    protected String save() {
        // Fractional ratings are truncated, so 3.5 becomes 3; a rating of 0 is reported as no
        // rating.
        int rating = (int)((RatingBar)findViewById(R.id.rank_ratingbar)).getRating();
        String message = "";
        message += "Оценка: " + (rating > 0 ? rating : "Без оценки") + "\n";

        // An empty contact is replaced by placeholder text.
        String contact = ((EditText)findViewById(R.id.contact)).getText().toString();
        message += "Контакт: " + (contact.isEmpty() ? "Не указан" : contact) + "\n";

        message += ((EditText)findViewById(R.id.message)).getText().toString();

        techInfo = getTechInfo(thisActivity);

        // The camera picked in the spinner, when the spinner was filled from the cameras extra.
        Spinner spinner = (Spinner) findViewById(R.id.camera_spinner);
        // A set adapter means onCreate filled the picker from cameras, so the selected position
        // indexes into that array; otherwise cameraID keeps its value, 0 at first.
        if (spinner.getAdapter() != null)
            cameraID = cameras.optJSONObject(spinner.getSelectedItemPosition()).optInt("ID");
    	
	    StringBuilder error = new StringBuilder();
		
        // A failed upload returns a user-facing error, which the base class shows in a dialog;
        // null lets the base class close the screen.
        if (!APIClient.postUploadForpostFeedback(cameraID, message, techInfo, rating, error))
            return "Не удалось отправить сообщение. Пожалуйста, повторите попытку позже.";
        
        return null;
    }

    /**
     * Hands the URL to whichever app handles the view action.
     */
    void openExternalUrl(String strUrl)
    {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        openUrlIntent.setData(Uri.parse(strUrl));
        startActivity(openUrlIntent);
    }


    @Override
    protected int getLayoutResourceID() {
        // The layout must provide the base form IDs plus the three chat buttons, camera_spinner,
        // rank_ratingbar, contact and message.
        return R.layout.activity_support_request;
    }

}
