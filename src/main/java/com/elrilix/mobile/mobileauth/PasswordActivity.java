/*
 * Shows a password screen in one of three modes chosen by the TYPE extra: asking for a password,
 * creating one, or changing one. Each mode sets the message, the title and which of the three
 * fields are visible. The OK button, the home action and the editor action of the last visible
 * field all call submit. submit checks the current-password field through MobileAuthContext and
 * returns the resulting bytes under PWD with RESULT_OK. Errors leave the screen open with a
 * matching message, and the cancel menu item returns RESULT_CANCELED.
 */
package com.elrilix.mobile.mobileauth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

public class PasswordActivity extends
        ActionBarActivity {

    /**
     * Intent extra key for the mode; the expected values are TYPE_ASK, TYPE_CREATE and
     * TYPE_CHANGE.
     */
    public static final String TYPE     = "PWD_DLG_TYPE";
    public static final int    TYPE_ASK = 0;
    public static final int    TYPE_CREATE = 1;
    public static final int    TYPE_CHANGE = 2;

    /**
     * Result extra key under which submit stores the byte array returned by checkPassword.
     */
    public static final String PWD      = "PWD";

    public static final int RESULT_FAILED_INTERNALERROR   = 2;
    public static final int RESULT_FAILED_DEVICEUNCOMPATIBILITY   = 3;
    public static final int RESULT_FAILED_INPUTOUTPUT   = 4;

    private MobileAuthContext mMobileAuthContext = null;

    private EditText mPassword                = null;
    private EditText mNewPassword             = null;
    private EditText mNewPasswordConfirm      = null;
    private TextView mPasswordMsg            = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched once here and used by submit for every password check.
        mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();

        setContentView(R.layout.password);
        mPasswordMsg = (TextView) findViewById(R.id.password_msg);
        mPassword = (EditText) findViewById(R.id.password_text);
        mNewPassword = (EditText) findViewById(R.id.newpassword_text);
        mNewPasswordConfirm = (EditText) findViewById(R.id.confirmnewpassword_text);

        Button buttonok = (Button) findViewById(R.id.button_pwdok);
        buttonok.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        Button buttonreset = (Button) findViewById(R.id.button_pwdreset);
        buttonreset.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        final int dlgtype;
        int dlgtypeLocal = TYPE_ASK;
        final Intent intent = getIntent();
        if (intent != null){
            // Falls back to TYPE_ASK both when there is no intent and when the extra is absent.
            dlgtypeLocal = intent.getIntExtra(TYPE, TYPE_ASK);
        }
        dlgtype = dlgtypeLocal;
        // A value outside the three known types matches no case, so the layout's own visibility,
        // message and title stay unchanged and no editor action is wired.
        switch(dlgtype)
        {
        case TYPE_ASK:
            mPasswordMsg.setText(R.string.msg_password_ask);
            this.setTitle(getString(R.string.title_password_ask));
            mPassword.setVisibility(View.VISIBLE);
            mNewPassword.setVisibility(View.GONE);
            mNewPasswordConfirm.setVisibility(View.GONE);
            // Any editor action on this field submits; returning false lets the platform's default
            // handling of the action run as well.
            mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit();
                    return false;
                }
            });
            break;
        case TYPE_CREATE:
            mPasswordMsg.setText(R.string.msg_password_create);
            this.setTitle(getString(R.string.title_password_create));
            mPassword.setVisibility(View.GONE);
            mNewPassword.setVisibility(View.VISIBLE);
            mNewPasswordConfirm.setVisibility(View.VISIBLE);
            // In create mode the confirm field is the last visible input, so its editor action is
            // what submits from the keyboard.
            mNewPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit();
                    return false;
                }
            });
            break;
        case TYPE_CHANGE:
            mPasswordMsg.setText(R.string.msg_password_change);
            this.setTitle(getString(R.string.title_password_change));
            mPassword.setVisibility(View.VISIBLE);
            mNewPassword.setVisibility(View.VISIBLE);
            mNewPasswordConfirm.setVisibility(View.VISIBLE);
            // Change mode also wires only the confirm field, since it is the last of the three
            // visible inputs.
            mNewPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit();
                    return false;
                }
            });
            break;
        }
    }

    /**
     * onResume functions
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public SimpleMenuItem getHomeMenuItem(SimpleMenu _tempMenu){
        // The home item carries the OK label and a done icon, and onOptionsItemSelected sends the
        // home id to submit, so it acts as a confirm action.
        SimpleMenuItem homeItem = new SimpleMenuItem(_tempMenu, android.R.id.home, 0, getString(R.string.alert_dialog_ok));
        homeItem.setIcon(R.drawable.ic_cab_done_holo_light);
        return homeItem;
    }

    /**
     * Option menu functions
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //Create it by default
        getMenuInflater().inflate(R.menu.ask_password, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Call the dedicated function depending of the item seleted
        switch (item.getItemId()) {
            case android.R.id.home:
                submit();
                break;
            case R.id.menu_cancel:
                // Cancel
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.menu_forget:
                // reset
                reset();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads only mPassword, whatever the mode. On success it finishes with RESULT_OK and the
     * checked bytes; on a known failure it keeps the activity open and shows the matching error
     * text so the user can try again.
     */
    private void submit() {
        ProgressDialog dialog = null;
        try{
            // The indeterminate dialog is shown before the check starts, and the finally block
            // dismisses it on every path, including the empty-input and exception paths.
            dialog = ProgressDialog.show(PasswordActivity.this, "Loading", "Please wait...", true);
            String pwd = mPassword.getText().toString();
            // An empty entry does nothing: no result is set, the activity stays open, and only the
            // dialog is dismissed.
            if (pwd.length() != 0)
            {
                // Either returns the bytes handed back to the caller or throws one of the four
                // exceptions caught below, each mapped to its own message.
                byte[] encryptedpwd = mMobileAuthContext.checkPassword(pwd);
                Intent result = new Intent();
                result.putExtra(PWD, encryptedpwd);
                setResult(RESULT_OK, result);
                dialog.dismiss();
                finish();
            }
        } catch (BadPasswordException e) {
            mPasswordMsg.setText(R.string.error_bad_password);
        } catch (IOException e) {
            mPasswordMsg.setText(R.string.error_io);
        } catch (InternalErrorException e) {
            mPasswordMsg.setText(R.string.error_internal);
        } catch (DeviceUncompatibilityException e) {
            mPasswordMsg.setText(R.string.error_uncompatible_device);
        } finally {
            // Never leave the modal dialog on screen once the check is over
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
    private void reset() { }
}
