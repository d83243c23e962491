/*
 * Collects a login and a password from the user and returns them to the calling activity as result
 * extras. onCreate reads the dialog mode from the launching intent and wires the OK and Cancel
 * buttons. OK ends the activity with RESULT_OK and the two strings plus the mode. Cancel ends it
 * with RESULT_CANCELED and no data.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UserCredentialsActivity extends Activity 
{
	final static public String INTENT_PWD	= "PWD" ;
	final static public String INTENT_LOGIN	= "LOGIN" ;
	final static public String INTENT_TYPE	= "PWD_DLG_TYPE" ;
	
	final static public int INTENT_TYPE_ASK = 0;
	final static public int INTENT_TYPE_CREATE = 1;
	final static public int INTENT_TYPE_CHANGE = 2;
    
    /**
     * Dialog mode, echoed back in the result so the caller knows which mode produced the
     * credentials.
     */
    int mType = INTENT_TYPE_ASK;
    
    //Interface avec le moteur MobileAuth
    private MobileAuthContext mMobileAuthContext = null;
    
        
    private TextView mMainMsg	= null;
    private EditText mLogin		= null;
    private EditText mPassword	= null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_user_credentials);
	        
	    //On initialise l'interface avec le moteur MobileAuth
	    mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
	        
		mLogin = (EditText) findViewById(R.id.login_text);
		mPassword = (EditText) findViewById(R.id.password_text);
	    mMainMsg = (TextView)findViewById(R.id.adduser_msg);
	    
	    Button buttonok = (Button)findViewById(R.id.button_ok);
	    buttonok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	    
	    Button buttonreset = (Button)findViewById(R.id.button_cancel);
	    buttonreset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	    
	    mType = INTENT_TYPE_ASK;
	    
	    //On détermine comment afficher la boite de dialogue en fonction de la valeur du paramètre "type"
        Intent intent = getIntent();
        if (intent != null)
        	mType = intent.getIntExtra(INTENT_TYPE, 0); 
	        
	    switch(mType)
	    {
				// Only the create mode changes the message and title and lets the keyboard action
				// on the password field submit. The ask and change modes keep the layout as
				// inflated.
				case INTENT_TYPE_CREATE:
					mMainMsg.setText(R.string.msg_usercred_collect);
					setTitle(getString(R.string.title_activity_user_credentials));
					
					mPassword.setVisibility(View.VISIBLE);					
					mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                        submit();
	                        // Returning false leaves the action unconsumed, so the editor's
	                        // default handling still runs after submit.
	                        return false;
						}
					});	                
					break;
					
				default:
					break;
	    }
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_user_credentials, menu);
        return true;
    }
    
    
    
    //Fonction appelée quand l'utilisateur appuie sur le bouton OK
    private void submit()
    {    	
		String szPwd = mPassword.getText().toString();
        // Both fields must be non-empty; otherwise the click is ignored and the activity stays
        // open.
        if (szPwd.length() == 0)
        	return;
        
		String szLogin = mLogin.getText().toString();
        if (szLogin.length() == 0)
        	return;
        
            Intent result = new Intent();
        		result.putExtra(INTENT_PWD, szPwd);
        		result.putExtra(INTENT_LOGIN, szLogin);
        		result.putExtra(INTENT_TYPE, mType);    
            
            setResult(RESULT_OK, result);
	        finish();
    }
    
    //Fonction appelée quand l'utilisateur appuie sur le bouton Cancel
    private void cancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    

}
