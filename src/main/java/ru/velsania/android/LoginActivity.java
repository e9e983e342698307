/*
 * Shows a login form, pre-filled from the "UserInfo" preferences, and signs the user in through
 * APIClient on a background UserLoginTask that also loads user settings and the camera list. On
 * success it saves the credentials with autologin on, may first show a password-change web page,
 * then hands the camera data back through a private file or intent extras, sets the result and
 * finishes. A demo path first asks the server for demo accounts and lets the user pick one before
 * the normal login runs. mAuthTask is the shared guard that allows only one login task at a time,
 * and the auth-token path restarts that task with mToken set.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.domru.videomonitoring.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back key sends the task to the background instead of closing this screen, so it is left only
 * by finishing after a successful login.
 */
public class LoginActivity extends Activity {

    public static final String EXTRA_LOGIN = "com.example.android.authenticatordemo.extra.LOGIN";
    public static final String EXTRA_PASSWORD = "com.example.android.authenticatordemo.extra.PASSWORD";
    public static final String EXTRA_SERVER = "com.example.android.authenticatordemo.extra.SERVER";

    //region Members

    private UserLoginTask mAuthTask = null;
    /**
     * Non-null while the demo-account lookup runs; cleared when that task finishes or is
     * cancelled.
     */
    private DemoLoginTask mDemoTask = null;

    // Values for server, login and password at the time of the login attempt.
    private String mServer;
    /**
     * Login as sent to the server, after any "t:" prefix has been stripped.
     */
    private String mLogin;
    private String mPassword;
    /**
     * Auth token typed by the user after an AuthTokenRequired reply; it is sent with one login
     * request and then cleared in doInBackground.
     */
    private String mToken;

    /**
     * Reset to the generic unknown-error text on each attempt and replaced by any server error
     * text. It also carries directives: a "ChangeLoginPasswordURL=" prefix on success, or
     * "AuthTokenRequired" with an optional newline and prompt on failure.
     */
    private String mError;

    // UI references.
    private EditText mLoginView;
    private EditText mPasswordView;
    private TextView mLoginStatusMessageView;
    private View mLoginFormView;
    /**
     * The status view holds the progress spinner and the form view holds the inputs; showProgress
     * shows one and hides the other.
     */
    private View mLoginStatusView;

    /**
     * Read in finishLogin for the ChangePasswordAtNextLogin and RequireUserEmail flags.
     */
    protected JSONObject userSettings = null;
    /**
     * Used as the dialog Context inside the inner task and listener classes, where "this" is not
     * the activity.
     */
    protected Activity thisActivity = null;
    /**
     * Null means no camera list is handed back; an empty array means categories were found but no
     * "Cameras" array came with them.
     */
    protected JSONArray cameras = null;
    /**
     * After login this holds either the inner "Categories" object or the whole category response
     * when that key is absent.
     */
    protected JSONObject cameraCategories = null;

    //endregion

    //region Activity methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        setContentView(R.layout.activity_login);

        // Records the step in the support-request log kept by SupportRequestActivity.
        SupportRequestActivity.addLogMessage("LoginActivity.onCreate:");

        // Set up the login fields.
        SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        mServer = preferences.getString("server", "").toString();
        if (mServer == null || mServer.isEmpty()) {
            mServer = "vs.video.example";
        }

        // The saved login and password pre-fill the fields, so autologin and a plain tap on
        // sign-in reuse them.
        mLogin = preferences.getString("login", "").toString();
        mLoginView = (EditText) findViewById(R.id.login);
        mLoginView.setText(mLogin);

        mPassword = preferences.getString("password", "").toString();
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setText(mPassword);

        mPasswordView = (EditText) findViewById(R.id.password);
        // Enter on the password field (IME_NULL), or an editor action whose id equals R.id.login,
        // submits like the sign-in button; returning true consumes the event.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.demo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptDemoLogin();
            }
        });

        // Keep the sign-in button visible when the soft keyboard shrinks the window.
        View loginForm = findViewById(R.id.login_form);
        // On every layout change, such as the soft keyboard opening, this compares the sign-in
        // button's bottom with the visible bottom of the scroll view. For example, a button bottom
        // of 900, scrollY 0 and a visible height of 700 gives a scroll of 200. The scroll is
        // posted so it runs after the current layout pass.
        loginForm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                findViewById(R.id.login_form).getWindowVisibleDisplayFrame(r);
                final int signInLower = findViewById(R.id.sign_in_button).getTop() + findViewById(R.id.sign_in_button).getHeight();
                int layoutBottom = ((ScrollView) findViewById(R.id.login_form)).getScrollY() + r.height();
                final int scrollToY = signInLower - layoutBottom;
                if (signInLower > layoutBottom) {
                    ((ScrollView) findViewById(R.id.login_form)).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) findViewById(R.id.login_form)).scrollBy(0, scrollToY);
                        }
                    });
                }
            }
        });

        // Clearing the buttons' transformation method shows their labels as written rather than in
        // the theme's capitalisation.
        findViewById(R.id.login_form).getRootView().setBackgroundColor(Color.parseColor("#fafafa"));
        ((ProgressBar) findViewById(R.id.login_progressbar)).getIndeterminateDrawable()
                .setColorFilter(0x99FADA3C, PorterDuff.Mode.MULTIPLY);


        ((Button) findViewById(R.id.sign_in_button)).setTransformationMethod(null);
        ((Button) findViewById(R.id.demo_button)).setTransformationMethod(null);

        // When opened for a camera (cameraID > 0) or an incoming call, the form stays hidden
        // behind the spinner and login starts at once. With show=true, showProgress takes its
        // instant branch.
        int cameraID = getIntent().getIntExtra("cameraID", 0);
        if (cameraID > 0 || getIntent().getBooleanExtra("incomingCall", false)) {
            showProgress(true, true);
            attemptLogin();
        } else {
            mLoginFormView.setVisibility(View.VISIBLE);
        }

        // Autologin is switched on after every successful login and is skipped for the "demo2"
        // account. If the camera path above already started a task, this second call returns at
        // once because mAuthTask is set.
        boolean autologin = preferences.getBoolean("autologin", false);
        if (autologin && (mLoginView.getText().toString().compareToIgnoreCase("demo2") != 0)) {
            attemptLogin();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.login, menu);

        return true;
    }

    /**
     * Looks up the server's demo accounts on a worker thread. The "DemoLogins" object maps login
     * names (keys) to display labels (values). The Boolean result is not used.
     */
    public class DemoLoginTask extends AsyncTask<Void, Void, Boolean> {

        protected JSONObject demoLogins = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            APIClient.setServerAddress(mServer);

            if (APIClient.settings != null) {
                // optJSONObject gives null when the key is missing or is not an object, which
                // leads to the plain-login fallback below.
                demoLogins = APIClient.settings.optJSONObject("DemoLogins");
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDemoTask = null;

            // With at least one demo account, the user picks a labelled city. With none, the
            // "demo2" credentials that attemptDemoLogin put into the fields are used directly.
            if (demoLogins != null && demoLogins.length() > 0) {
                showProgress(false, false);

                List<String> demos = new ArrayList<String>();

                for (Iterator<String> iter = demoLogins.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    demos.add(demoLogins.optString(key));
                }

                final CharSequence[] items = demos.toArray(new CharSequence[demos.size()]);
                AlertDialog.Builder adb = new AlertDialog.Builder(thisActivity);
                adb.setTitle(getResources().getString(R.string.your_city));
                adb.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            // The tapped index is mapped back through names(), which lists the
                            // same keys in the same order as keys() used to build the labels, so
                            // item n gives the login whose label was tapped.
                            mLoginView.setText(demoLogins.names().get(item).toString());
                            mPasswordView.setText("demodemo");
                            attemptLogin();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                adb.show();
            }
            else {
                attemptLogin();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling clears the guard and brings the form back.
            mDemoTask = null;
            showProgress(false, false);
        }
    }

    //endregion

    //region Attempts

    public void attemptLogin() {

        // Validates the fields, fixes the server and starts one UserLoginTask.
        SupportRequestActivity.addLogMessage("LoginActivity.attemptLogin:");

        // While a task runs, repeated taps, editor actions and autologin are ignored.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mLoginView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mServer = "vs.video.example";

        // The login comes from the field text. Its prefix is checked next: for example "t:alice"
        // becomes login "alice" on the testing host.
        mLogin = mLoginView.getText().toString();

        // A "t:" prefix selects the testing server.
        if (mLogin.indexOf("t:") == 0) {
            mServer = "testing-vs.video.example";
            mLogin = mLogin.replace("t:", "");
        }

        mPassword = mPasswordView.getText().toString();

        // Checks run in order, so when both fields fail, the password field, checked last, gets
        // the focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a server
        if (TextUtils.isEmpty(mServer)) {
            cancel = true;
        }

        // Check for a valid login
        if (TextUtils.isEmpty(mLogin)) {
            mLoginView.setError(getString(R.string.error_field_required));
            focusView = mLoginView;
            cancel = true;
        }

        // Check for a valid password
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 3) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // If the form was hidden by an automatic start, showProgress(false, true) fades it back in
        // so the field error can be seen.
        if (cancel) {
            // There was an error; don't attempt login and focus a form field with an error.
            if (mLoginFormView.getVisibility() != View.VISIBLE)
                showProgress(false, true);
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the user login attempt.
            showProgress(true, false);
            // The guard is set before execute so that any call arriving while the task runs is
            // turned away.
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Fills in the "demo2" account and starts the demo lookup. No spinner is shown here, and the
     * lookup decides whether a picker or a direct login follows.
     */
    public void attemptDemoLogin() {

        mServer = "vs.video.example";
        mLoginView.setText("demo2");
        mPasswordView.setText("demodemo");

        mDemoTask = new DemoLoginTask();
        mDemoTask.execute((Void) null);
    }

    //endregion

    //region Progress

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, boolean animate) {
        // Animation is used only when hiding the spinner with animate=true on API 13 or later. In
        // that branch show is false, so the status view fades to alpha 0 and ends GONE while the
        // form fades to 1. Both start VISIBLE so the crossfade can be seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && !show && animate) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // Instant swap used for showing the spinner, for unanimated calls and on older APIs.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    //endregion

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A login that fails is thrown as InterruptedException so it shares the false return with
         * JSON parse errors. The camera fields are cleared first so a failed attempt leaves
         * nothing stale behind.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                try {
                    APIClient.userAgent = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                cameras = null;
                cameraCategories = null;
                mError = getResources().getString(R.string.unknown_error);

                APIClient.setServerAddress(mServer);
                StringBuilder error = new StringBuilder();
                // Server error text is collected in the StringBuilder; a non-empty value replaces
                // the generic message even when the login succeeds.
                boolean loggedIn = APIClient.login(mLogin, mPassword, mToken, error);
                if (!error.toString().isEmpty()) {
                    mError = error.toString();
                }
                // The token is used for this one request only; a later attempt sends none unless
                // the token dialog sets it again.
                mToken = null;
                if (!loggedIn)
                    throw new InterruptedException();

                userSettings = APIClient.getUserSettings();

                cameras = new JSONArray();
                // The category reply comes in three shapes. With "Categories": cameras come from
                // its "Cameras" array (or stay empty) and the categories narrow to the inner
                // object. With neither "Categories" nor "CategoryModeIsActive": cameras are
                // fetched separately. With only "CategoryModeIsActive": cameras become null. A
                // null reply also fetches cameras separately.
                cameraCategories = APIClient.getCameraCategories();
                if (cameraCategories != null) {
                    if (cameraCategories.has("Categories")) {
                        if (cameraCategories.has("Cameras"))
                            cameras = cameraCategories.getJSONArray("Cameras");
                        cameraCategories = cameraCategories.optJSONObject("Categories");
                    } else if (!cameraCategories.has("CategoryModeIsActive")) {
                        cameras = APIClient.getCameras();
                    } else {
                        cameras = null;
                    }
                } else {
                    cameras = APIClient.getCameras();
                }
            } catch (InterruptedException | JSONException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            SupportRequestActivity.addLogMessage("UserLoginTask.onPostExecute: success=" + success);

            // Clearing the guard first lets the token dialog below start a new task.
            mAuthTask = null;

            // The saved login is the raw field text, so a "t:" prefix is kept and selects the
            // testing host again on autologin. The server key is always stored as the default
            // host.
            if (success) {
                SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("server", "vs.video.example");
                edit.putString("login", mLoginView.getText().toString());
                edit.putString("password", mPasswordView.getText().toString());
                edit.putBoolean("autologin", true);
                edit.commit();

                LoginSettingsActivity.addLogin(thisActivity, "", mLoginView.getText().toString(), mPasswordView.getText().toString(), false);
                getIntent().getBooleanExtra("disableChangeUser", false);

                String changeLoginPasswordURL = null;
                // substring(23) drops exactly the 23 characters of "ChangeLoginPasswordURL=" and
                // keeps the URL after it. With no server text, mError is still the generic
                // message, so no URL is found and finishLogin runs.
                if (mError != null && mError.indexOf("ChangeLoginPasswordURL=") == 0) {
                    changeLoginPasswordURL = mError.substring(23);
                }

                // The form and spinner are hidden, and the page is loaded with JavaScript on.
                // Navigation to a URL containing "/account/view" past index 0 is taken to mean the
                // password change is done: the web view closes and the login completes.
                if (changeLoginPasswordURL != null) {
                    mLoginFormView.setVisibility(View.GONE);
                    mLoginStatusView.setVisibility(View.GONE);

                    WebView webView = (WebView) findViewById(R.id.webview);
                    webView.setVisibility(View.VISIBLE);
                    webView.setBackgroundColor(Color.WHITE);
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url != null && url.indexOf("/account/view") > 0) {
                                findViewById(R.id.webview).setVisibility(View.GONE);
                                finishLogin();
                                return true;
                            }
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }
                    });

                    webView.loadUrl(changeLoginPasswordURL);
                } else {
                    finishLogin();
                }
            } else if (mError != null && mError.indexOf("AuthTokenRequired") == 0) {
                // AuthTokenRequired\n<message>

                String message = null;
                int pos = mError.indexOf("\n");
                if (pos > 0) {
                    message = mError.substring(pos + 1);
                    mError = mError.substring(0, pos);
                }

                showProgress(false, false);

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setTitle(message == null ? getResources().getString(R.string.please_enter_auth_token) : message);

                final EditText input = new EditText(thisActivity);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(input);

                // A non-empty token starts a new task directly with the stored mServer, mLogin and
                // mPassword, skipping attemptLogin's checks. An empty entry just closes the
                // dialog, leaving the form visible.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String token = input.getText().toString();
                        if (token != null && token.length() > 0) {
                            mToken = token;
                            mAuthTask = new UserLoginTask();
                            mAuthTask.execute((Void) null);
                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            } else {
                // Any other failure shows the message as an error on the login field.
                showProgress(false, false);
                mLoginView.setError(mError);
                mLoginView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false, false);
        }

        /**
         * Hides the keyboard and hands the camera data back. The file "cameras.json" holds the
         * camera array, then a newline and the categories object when present. The file-name extra
         * is put only after both writes succeed, so a failed write falls back to passing the JSON
         * strings as extras. With both values null no result is set, and the caller gets the
         * default RESULT_CANCELED.
         */
        protected void finishLogin() {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginView.getWindowToken(), 0);

            if (cameras != null) {
                try (FileOutputStream fos = openFileOutput("cameras.json", Context.MODE_PRIVATE)) {
                    fos.write(cameras.toString().getBytes());

                    if (cameraCategories != null) {
                        fos.write('\n');
                        fos.write(cameraCategories.toString().getBytes());
                    }

                    getIntent().putExtra("camerasJsonFileName", "cameras.json");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!getIntent().hasExtra("camerasJsonFileName")) {
                    getIntent().putExtra("cameras", cameras.toString());
                    if (cameraCategories != null) {
                        getIntent().putExtra("cameraCategories", cameraCategories.toString());
                    }
                }

                setResult(Activity.RESULT_OK, getIntent());
            } else if (cameraCategories != null) {
                getIntent().putExtra("cameraCategories", cameraCategories.toString());
                setResult(Activity.RESULT_OK, getIntent());
            }

            // finish() only schedules closing, so the flag checks and follow-up screens below
            // still run.
            finish();

            int changePasswordAtNextLogin = 0;
            int requireUserEmail = 0;
            // isNull is true for a missing key as well as a JSON null, so both flags stay 0 unless
            // present. Only the value 1 starts the matching screen; both can start, the email
            // screen first, with request code 1 for each.
            if (userSettings != null) {
                if (!userSettings.isNull("ChangePasswordAtNextLogin")) {
                    try {
                        changePasswordAtNextLogin = userSettings.getInt("ChangePasswordAtNextLogin");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!userSettings.isNull("RequireUserEmail")) {
                    try {
                        requireUserEmail = userSettings.getInt("RequireUserEmail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (requireUserEmail == 1) {
                Intent emailIntent = new Intent(getLoginActivity(), UserSettingsActivity.class);
                LoginActivity.this.startActivityForResult(emailIntent, 1);
            }
            if (changePasswordAtNextLogin == 1) {
                Intent passwordIntent = new Intent(getLoginActivity(), PasswordSettingsActivity.class);
                passwordIntent.putExtra("requirePassword", true);
                LoginActivity.this.startActivityForResult(passwordIntent, 1);
            }
            // Requests the Firebase instance ID token asynchronously and passes it to
            // APIClient.setPushToken when it arrives. The log line records only that a token
            // arrived, not the token itself.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            Log.e("newToken", "push token received");
                            APIClient.setPushToken(newToken);
                        }
                    });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling that would finish the
        // activity never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gives inner classes the activity as a Context, for example when building the follow-up
     * intents in finishLogin.
     */
    protected LoginActivity getLoginActivity() {
        return this;
    }
}
