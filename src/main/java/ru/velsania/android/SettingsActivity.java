/*
 * Base screen for edit-and-save forms. A subclass returns its layout from getLayoutResourceID and
 * does its work in save(), and onCreate wires the back and save buttons in that layout. Pressing
 * save hides the keyboard, swaps the form for a progress view and runs save() through SaveTask on
 * a background thread. A null or empty return closes the screen; any other string is shown in an
 * error dialog and the form comes back. asyncSave and the task callbacks share mSaveTask so that
 * only one save runs at a time.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.domru.videomonitoring.R;

public class SettingsActivity extends Activity {

	/**
	 * Non-null while a save is running. asyncSave refuses to start another while it is set, and
	 * the task's callbacks reset it.
	 */
	private SaveTask mSaveTask = null;
	/**
	 * Written on the worker thread by doInBackground and read on the UI thread by onPostExecute to
	 * fill the error dialog.
	 */
	private String mError;

	private View mStatusView;
	private TextView mStatusMessageView;
	private View mFormView;
	
	/**
	 * Subclasses can set this to false so that Back does nothing. onKeyDown consumes the key
	 * either way.
	 */
	protected boolean finishOnBack = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		final int layoutID = getLayoutResourceID();
		// A subclass that returns 0 or less gets only the fullscreen window. No content is set,
		// and none of the listeners or view fields below are set either.
		if (layoutID <= 0)
			return;
		else
			setContentView(layoutID);
		
		// Captured because inside the anonymous listeners below, this refers to the listener and
		// not to the activity.
		final Activity thisActivity = this;

		
		// The layout must hold views with the back, save, form, status, status_message and
		// progressbar IDs, since each lookup result is used without a null check.
		View backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// хидим клавиатуру
				hideKeyboard(thisActivity);
				
				finish();
			}
		});
        
        View saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// хидим клавиатуру
            	hideKeyboard(thisActivity);

                asyncSave();
            }
        });

		mFormView = findViewById(R.id.form);
		mStatusView = findViewById(R.id.status);
		mStatusMessageView = (TextView) findViewById(R.id.status_message);

        //Меняем цвет progressbar'a
        ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressbar);
        Drawable drawable = progressbar.getIndeterminateDrawable();
        // MULTIPLY tints the indeterminate spinner with progress_color.
        drawable.setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.MULTIPLY);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}


	/**
	 * Gives SaveTask the activity to use as the dialog context, since this inside the task is the
	 * task itself.
	 */
	protected SettingsActivity getSettingsActivity() {
		return this;
	}

	/**
	 * The default does nothing and reports success. It is called off the UI thread and must return
	 * null or an empty string on success, or the message to show on failure.
	 */
	protected String save() {
		return null;
	}

	public void asyncSave() {
		// Ignores repeated taps while a save is in flight.
		if (mSaveTask != null)
			return;
		
		mStatusMessageView.setText(R.string.progress);
		showProgress(true);

		mSaveTask = new SaveTask();
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
		// thread pool is chosen so that this save starts without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void[]) null);
		} else {
			mSaveTask.execute((Void[]) null);
		}
	}

	public class SaveTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			mError = save();
			if (mError != null && !mError.isEmpty()) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that a new save can start after either outcome.
			mSaveTask = null;
			if (success) {
				finish();
			} else {
				showProgress(false);
				new AlertDialog.Builder(getSettingsActivity())
						.setTitle(getResources().getString(R.string.error))
						.setMessage(mError)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
							}
						}).show();
			}
		}

		@Override
		protected void onCancelled() {
			mSaveTask = null;
			showProgress(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void showProgress(final boolean show) {
		// On API 13 and later, both views are made visible and cross-faded over the system short
		// animation time, and the end listeners then hide whichever view faded out. Older versions
		// just switch visibility at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mStatusView.setVisibility(View.VISIBLE);
			mStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			mFormView.setVisibility(View.VISIBLE);
			mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is always consumed here, so the default Back handling never runs; only
			// finishOnBack decides whether the screen closes.
			case KeyEvent.KEYCODE_BACK: {
				if (finishOnBack)
					finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Хидим клавиатуру.
	 * @param activity родительская активити
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

    /**
     * Returns 0 by default, which makes onCreate stop before setting any content; subclasses
     * return their own layout.
     */
    protected int getLayoutResourceID() {
        return 0;
    }

}
