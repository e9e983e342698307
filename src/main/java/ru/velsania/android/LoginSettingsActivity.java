/*
 * Manages a list of saved accounts kept as one JSON array string under the key "loginSettings" in
 * the "UserInfo" preferences, each element holding name, login and password. reloadItems rebuilds
 * the screen from that string with one row per element, and every row handler re-reads the stored
 * string and finds its entry by the row index kept in the view tag. addLogin is the one writer of
 * the array; it is used here and by the form screen to remove and append entries. Tapping a name
 * makes that account's credentials the active ones and asks CameraScrollviewActivity to log in
 * again, while the add and edit buttons open LoginSettingsFormActivity and the list is rebuilt
 * when it returns.
 */
package ru.velsania.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSettingsActivity extends NavActivity  {
    /**
     * Static reference to the running instance, set in onCreate; the anonymous listeners use it as
     * the Context for intents, dialogs and addLogin calls.
     */
    private static LoginSettingsActivity thisActivity = null;
    private ListView listView= null;
    private ArrayList<String> listItems = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter = null;

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_login_settings;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	thisActivity = this;

        // Request code 1 is the value onActivityResult checks before rebuilding the list once the
        // form closes.
        findViewById(R.id.add_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            	Intent intent = new Intent(thisActivity, LoginSettingsFormActivity.class);
            	startActivityForResult(intent, 1);
            }
        });
    	
        // Builds the list on first display; later rebuilds come from onActivityResult and from the
        // delete dialog.
        reloadItems();
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	// Only the request code is checked, so the list is reloaded whatever result code the form
    	// returned, including after Back.
    	if (requestCode == 1)
    	{
    		reloadItems();
    	}
    }
    
    /**
     * Sets up the demo entries first, then clears the container and adds one horizontal row plus a
     * divider for each stored element, in array order. A JSONException, such as an element without
     * a name or login key, ends the loop and keeps the rows built so far.
     */
    protected void reloadItems() {

    	// demo account entry
    	addLogin(thisActivity, "demo2", "demo2", "demodemo", true);
    	// The first call removes an entry named demo2 with login demo2. This one removes any entry
    	// named Demo with login demo2, ignoring case, and appends a new one, so the Demo entry
    	// ends up last in the array after every reload.
    	addLogin(thisActivity, "Demo", "demo2", "demodemo", false);
    	
    	LinearLayout layout = (LinearLayout) findViewById(R.id.list_layout);
		// Existing rows are removed first so that repeated reloads do not stack duplicate rows.
		if (layout != null)
			layout.removeAllViews();

        SharedPreferences globalPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // An empty string is the default when nothing has been saved yet, and in that case no rows
        // are built.
        String loginSettings = globalPrefs.getString("loginSettings", "").toString();
		if (loginSettings.length() > 0) {
			
			try {
				JSONArray arr = new JSONArray(loginSettings);
				for (int i=0; i < arr.length(); i++) {
					
					JSONObject obj = arr.getJSONObject(i);

					LinearLayout hl = new LinearLayout(this);
					hl.setOrientation(LinearLayout.HORIZONTAL);
		            LinearLayout.LayoutParams params =
		                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		            hl.setLayoutParams(params);
					// The row is attached to the container before its children are filled in; the
					// divider added at the end of the loop sits below it.
					layout.addView(hl);

					//next icon ------------------------------------------
					ImageView next_icon = new ImageView(thisActivity);		
					next_icon.setColorFilter(  0xff69bd2a );
		            next_icon.setAdjustViewBounds(true);
		            next_icon.setScaleType(ImageView.ScaleType.FIT_END);
		            next_icon.setImageResource(R.drawable.next_icon); 
		            LinearLayout.LayoutParams iparams =
		                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		            iparams.gravity = Gravity.CENTER_VERTICAL;
		            // Dip values are converted by multiplying by screen density and truncating; at
		            // density 1.5 the 10dp margin becomes 15px and the 16dp icon height becomes
		            // 24px.
		            iparams.rightMargin = (int)(10.0f*getResources().getDisplayMetrics().density);
		            iparams.height = (int)(16.0f*getResources().getDisplayMetrics().density);
		            next_icon.setLayoutParams(iparams);
		            hl.addView(next_icon);

		    		// The arrow stays in the layout but is invisible for every account except the
		    		// one whose login matches the current session login, ignoring case, so all
		    		// names stay aligned.
		    		if (obj.getString("login").compareToIgnoreCase(APIClient.getSessionLogin()) != 0)
		    			next_icon.setVisibility(View.INVISIBLE);
		    	
					//login
					TextView tv = new TextView(this);
		            // The tag holds the row's position in the array as it was when the list was
		            // built; the handler parses the stored string again and checks the index
		            // against its current length before using it.
		            tv.setTag(Integer.valueOf(i));
		            tv.setOnClickListener(
                		new View.OnClickListener() {
		                    public void onClick(View view) {
		                		int index = (Integer)view.getTag();
		                		Log.d("", "index="+index);
		                        SharedPreferences globalPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		                        SharedPreferences.Editor editor = globalPrefs.edit();
		                        
		                		String loginSettings = globalPrefs.getString("loginSettings", "").toString();
		                		if (loginSettings.length() > 0) {
		                			
		                			try {
										JSONArray arr = new JSONArray(loginSettings);
										if (index < arr.length()) {
											
											JSONObject obj = arr.getJSONObject(index);
								    		
											String name = obj.getString("name");
											String login = obj.getString("login");
											String password = obj.getString("password");
											
			                	            // The chosen credentials are committed synchronously
			                	            // as the active login and password before relogin is
			                	            // called and this screen finishes.
			                	            editor.putString("login", login);
			                	            editor.putString("password", password);
			                	            editor.commit();
			                	            
			                	            CameraScrollviewActivity.relogin(0, 0, true, true, 0, 0);
			                	            
			                	            finish();
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
		                		}
		                    }
		                });
		            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		            tv.setTextColor(getResources().getColor(R.color.title_color));
		            tv.setSingleLine();
		            tv.setText(obj.getString("name"));
		            LinearLayout.LayoutParams tlparams =
		                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		            // Weight 1 lets the name take the remaining width, which pushes the edit and
		            // delete buttons to the right end of the row.
		            tlparams.weight = 1;
		            tlparams.gravity = Gravity.CENTER_VERTICAL;
		            tv.setLayoutParams(tlparams);
					hl.addView(tv);
					
					// Edit and delete buttons are not offered for entries whose login is demo2,
					// ignoring case, so the demo account cannot be changed or removed from this
					// screen.
					if (obj.getString("login").compareToIgnoreCase("demo2") != 0)
					{
						//edit
						ImageButton iv = new ImageButton(this);
						iv.setPadding(0,0,0,0);
						iv.setImageResource(R.drawable.uc_edit); 
						iv.setBackgroundColor(0);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						int dimensionInDp = 24; 
						// 24dp converted with applyDimension; at density 2.0 each button is 48px
						// square, and the delete button reuses the same size.
						int dimensionInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionInDp, getResources().getDisplayMetrics()); 
			            LinearLayout.LayoutParams ibparams_edit =
			                    new LinearLayout.LayoutParams(dimensionInPixel, dimensionInPixel);
			            ibparams_edit.setMargins(0, 0, 0, 0);
			            ibparams_edit.gravity = Gravity.CENTER_VERTICAL;
			            iv.setLayoutParams(ibparams_edit);
						hl.addView(iv);	
			            iv.setTag(Integer.valueOf(i));
				        iv.setOnClickListener(
	                		new View.OnClickListener() {
	                            public void onClick(View view) {
	                        		int index = (Integer)view.getTag();

	                        		SharedPreferences globalPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			                        SharedPreferences.Editor editor = globalPrefs.edit();
			                        
			                		String loginSettings = globalPrefs.getString("loginSettings", "").toString();
			                		if (loginSettings.length() > 0) {
			                			
			                			try {
											JSONArray arr = new JSONArray(loginSettings);
											if (index < arr.length()) {
												
												JSONObject obj = arr.getJSONObject(index);
									    		
												String name = obj.getString("name");
												String login = obj.getString("login");
												String password = obj.getString("password");
												
												// The stored values travel as extras, and their
												// presence puts the form in edit mode, where it
												// removes the old entry before saving the new one.
												Intent intent = new Intent(thisActivity, LoginSettingsFormActivity.class);
												intent.putExtra("name", name);
												intent.putExtra("login", login);
												intent.putExtra("password", password);
												startActivityForResult(intent, 1);            
											}
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
			                		}
	                            }
	                        });
				        
						//delete
						ImageButton ibdelete = new ImageButton(this);
						ibdelete.setPadding(0,0,0,0);
						ibdelete.setImageResource(R.drawable.uc_delete); 
						ibdelete.setBackgroundColor(0);
						ibdelete.setScaleType(ImageView.ScaleType.FIT_XY);
			            LinearLayout.LayoutParams ibparams_delete =
			                    new LinearLayout.LayoutParams(dimensionInPixel, dimensionInPixel);
			            // This left margin of 10 is in raw pixels, not scaled by density like the
			            // other sizes in the row.
			            ibparams_delete.setMargins(10, 0, 0, 0);
			            ibparams_delete.gravity = Gravity.CENTER_VERTICAL;
			            ibdelete.setLayoutParams(ibparams_delete);
			            hl.addView(ibdelete);	
			            ibdelete.setTag(Integer.valueOf(i));
				        ibdelete.setOnClickListener(
	                		new View.OnClickListener() {
	                            public void onClick(View view) {
	                        		// Declared final so the dialog's button listener can still
	                        		// read it after this click handler has returned.
	                        		final int index = (Integer)view.getTag();
									
									AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();

									alertDialog.setTitle("");

									alertDialog.setMessage("Вы действительно хотите удалить запись?");
									// Not cancelable, so the dialog closes only through one of its
									// two buttons.
									alertDialog.setCancelable(false);
									alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Удалить", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

	                        		        SharedPreferences globalPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
					                        globalPrefs.edit();
					                        
					                		String loginSettings = globalPrefs.getString("loginSettings", "").toString();
					                		if (loginSettings.length() > 0) {
					                			
					                			try {
													JSONArray arr = new JSONArray(loginSettings);
													if (index < arr.length()) {
														
														JSONObject obj = arr.getJSONObject(index);
											    		
														String name = obj.getString("name");
														String login = obj.getString("login");
														String password = obj.getString("password");
														
														// With delete set to true, addLogin drops the entry
														// whose name and login both match and appends
														// nothing in its place.
														addLogin(thisActivity, name, login, password, true);
														
								            			// Deleting any account other than the session's one
								            			// only rebuilds the list; deleting the session's own
								            			// account clears the saved credentials, turns
								            			// autologin off, logs out and closes this screen.
								            			if (login.compareToIgnoreCase(APIClient.getSessionLogin()) != 0)
								    						reloadItems();
								            			else
								            			{
								    	                    SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
								    	                    SharedPreferences.Editor editor = prefs.edit();
								    	                    editor.putString("login", "");
								    	                    editor.putString("password", "");
								    	                    editor.putBoolean("autologin", false);
								    	                    editor.commit();
								    	                    
								            				CameraScrollviewActivity.thisActivity.logout();
								            				finish();
								        				}
														
													}
													
												} catch (JSONException e) {
													e.printStackTrace();
												}
					                		}
										} 
									});
									// Cancel does nothing beyond closing the dialog.
									alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											} 
									});
									
			                		
					                alertDialog.show();        

	                            }
	                        });
					}


					View vdv = new View(thisActivity);  
					
		            LinearLayout.LayoutParams lp =
		                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1f*getResources().getDisplayMetrics().density));
		            lp.topMargin = (int)(10.0f*getResources().getDisplayMetrics().density);
		            lp.bottomMargin = (int)(10.0f*getResources().getDisplayMetrics().density);
		    		vdv.setBackgroundColor(0xffc7c7c7);
		    		vdv.setLayoutParams(lp);
		    		layout.addView(vdv);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    public void onClick(View v) {
        int index = (Integer)v.getTag();
    }

    /**
     * Rewrites the whole array: it copies every stored entry except those whose name and login
     * both equal the given ones, ignoring case, then appends a new entry unless delete is true. An
     * add therefore replaces a matching entry and moves it to the end. Example: stored [Home/a,
     * Work/b]; addLogin(Work, b, p, false) gives [Home/a, Work/b/p], and with delete true it gives
     * [Home/a]. On a JSONException the commit is skipped and the stored string is left as it was.
     */
    public static void addLogin(Context c, String name, String login, String password, boolean delete) {
    	
        SharedPreferences globalPrefs = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = globalPrefs.edit();
        
    	try {
			JSONArray destArr = new JSONArray();
    		
    		String loginSettings = globalPrefs.getString("loginSettings", "").toString();
            
    		if (loginSettings.length() > 0) {
    			
    			JSONArray arr = new JSONArray(loginSettings);
    			for (int i=0; i < arr.length(); i++) {
    				
    				JSONObject obj = arr.getJSONObject(i);
		    		
					String destName = obj.getString("name");
					String destLogin = obj.getString("login");
					
					// An empty name together with a login that is already stored forces delete, so
					// nothing is appended for that call.
					if ((name == null || name.length() == 0) && destLogin.compareToIgnoreCase(login) == 0)
					{
						delete = true;
					}
					if (destName.compareToIgnoreCase(name) != 0 || destLogin.compareToIgnoreCase(login) != 0)
						destArr.put(obj);
    			}
    				
    		}
    		

    		if (delete == false)
    		{
	    		JSONObject obj = new JSONObject();
	    		// When no name is given, the login is stored as the display name.
	    		obj.put("name", (name == null || name.length() == 0)?login:name);
	    		obj.put("login", login);
	    		obj.put("password", password);
	    		
	    		destArr.put(obj);
    		}
            // commit writes synchronously, so callers that read the preferences right after this
            // call see the new array.
            editor.putString("loginSettings", destArr.toString());
            editor.commit();

            
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
    	
    }

	
    
    
}
