/*
 * Form for adding or editing one saved account, with name, login and password fields that are
 * prefilled from intent extras when an existing entry is edited. Save needs all three trimmed
 * fields to be non-empty; it then shows a progress dialog and runs LoginTask, which tries the
 * credentials against APIClient in the background and then logs the previous session back in. Only
 * when that attempt reports no error does onPostExecute store the entry through
 * LoginSettingsActivity.addLogin and close the form; otherwise the error text is shown and the
 * form stays open.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.domru.videomonitoring.R;

public class LoginSettingsFormActivity extends Activity {

	/**
	 * Values of the entry being edited, overwritten in onCreate with the intent extras, so they
	 * are null when a new account is being added.
	 */
	protected String oldName = "";
	protected String oldLogin = "";
	protected String oldPassword = "";
	protected ProgressDialog pd = null;
	protected Activity thisActivity = null;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
		// requestWindowFeature must run before setContentView, which is why it comes first here.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_login_settings_form);

        thisActivity = this;
        
        findViewById(R.id.back).setOnClickListener(
    		new View.OnClickListener() {
    			public void onClick(View v) {
                    SettingsActivity.hideKeyboard(thisActivity);
    				finish();
    			}
    		});
        
        findViewById(R.id.save).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.hideKeyboard(thisActivity);
                        
        				String name = ((EditText )findViewById(R.id.login_name)).getText().toString().trim();
        				String login = ((EditText )findViewById(R.id.login_login)).getText().toString().trim();
        				String password = ((EditText )findViewById(R.id.login_password)).getText().toString().trim();
        				if (name.length() > 0 && login.length() > 0 && password.length() > 0)
        				{
            				LoginTask task = new LoginTask();
            				task.name = name;
            				task.login = login;
            				task.password = password;
		    	    		showProgress(true);
            
		    	    		// From Honeycomb on, plain execute runs tasks one at a time on a
		    	    		// shared serial executor, so the thread pool is requested explicitly.
		    	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		    	    		else
		    	    			task.execute((Void[]) null);
		            	}
            			else
            			{
	            			new AlertDialog.Builder(thisActivity)
	    					.setTitle(	"")
	    					.setMessage(getResources().getString(R.string.fill_all_fields))
	    					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    					{
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) 
	    						{
	    						}    
	    					})
	    					.show();
            			}
        			} 
                    
                });               

        String name = getIntent().getStringExtra("name");
		String login = getIntent().getStringExtra("login");
		String password = getIntent().getStringExtra("password");

		oldName = name;
		oldLogin = login;
		oldPassword = password;
		
        if (name != null)
        {
			((EditText )findViewById(R.id.login_name)).setText(name);
        }
        
        if (login != null)
        {
			((EditText)findViewById(R.id.login_login)).setText(login);
        }
        
        if (password != null)
        {
			((EditText )findViewById(R.id.login_password)).setText(password);
        }
                
        // Created once here and reused, because showProgress shows and hides this same instance.
        pd = new ProgressDialog(this, R.style.ProgressDialogTheme);
	    pd.setMessage(getResources().getString(R.string.please_wait));
	    pd.setCancelable(false);
	    pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    }  
        
    protected void showProgress(final boolean show) 
    {
    	if (show)
    	{
    		pd.show();
    	}
    	else
    	{
    		// Hiding is delayed by 100 ms through a Handler bound to the calling thread's looper;
    		// onPostExecute and onCancelled both call this on the main thread.
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			
                @Override
                public void run() 
                {
                	pd.hide();
                }
            }, 100);
    	}
    }    
    

	public class LoginTask extends AsyncTask<Void, Void, Boolean> 
	{

		public String name = "";
		public String login = "";
		public String password = "";

	    protected String loginError = null;

	    @Override
		protected Boolean doInBackground(Void... params) 
	    {
	    	//save current session credentials
	    	String currentLogin = APIClient.getSessionLogin();
	    	// The session credentials are captured first so they can be passed back to
	    	// APIClient.login after the new ones have been tried.
	    	String currentPassword = APIClient.getSessionPassword();
	    	
	    	StringBuilder error = new StringBuilder();
	    	boolean ok = APIClient.login(login, password, null, error);
	    	// loginError is set only when the login fails and APIClient supplied error text; a
	    	// failure with empty text leaves it null.
	    	if (!ok && !error.toString().isEmpty())
	    		loginError = error.toString(); 
	    	
	    	//restore the previous session
	    	APIClient.login(currentLogin, currentPassword, null, error);

	    	// Always returns true; the outcome travels in loginError, which onPostExecute reads.
	    	return true;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) 
	    {
    		showProgress(false);
    		
    		if (loginError == null)
    		{
				// A non-empty old name and old login mean edit mode, so the previous entry is
				// removed first and renaming an account leaves no row under the old name.
				if (LoginSettingsFormActivity.this.oldName != null && LoginSettingsFormActivity.this.oldName.length() > 0 &&
					LoginSettingsFormActivity.this.oldLogin != null && LoginSettingsFormActivity.this.oldLogin.length() > 0)
				{
					LoginSettingsActivity.addLogin(thisActivity, LoginSettingsFormActivity.this.oldName, LoginSettingsFormActivity.this.oldLogin, password, true);
				}
				
				// Appends the new entry, replacing any stored entry with the same name and login.
				LoginSettingsActivity.addLogin(thisActivity, name, login, password, false);
	    		
                finish();
            }
            else
            {
    			new AlertDialog.Builder(thisActivity)
				.setTitle(	"")
				.setMessage(loginError)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					}    
				})
				.show();
            }
	    }

	    @Override
	    protected void onCancelled() 
	    {
	    	showProgress(false);
	    }
	}
	

}
