package com.elrilix.mobile.mobileauth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilavio.provider.SEAuthProvider;
import com.brilavio.security.parameters.SmartCardSecurityParameters;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.ICardTerminals;
import com.brilavio.smartcardio.ITerminalFactory;
import com.brilavio.smartcardio.TerminalFactory;
import com.brilavio.smartcardio.callback.CallbackParameter;
import com.brilavio.smartcardio.callback.ICardTerminalListener;
import com.brilavio.smartcardio.enumeration.TerminalType;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class OtCardActivity extends ActionBarActivity implements ICardTerminalListener, CallbackHandler {

    // Values that must be used by created a new Intent to the activity
    //
    public static final int OTCARD_OP_CHECKPIN							= 0;		// To check OT Card validity
    public static final int OTCARD_OP_SIGN								= 1;			// To sign data with card certificate
    public static final int OTCARD_OP_ENCRYPTDATA						= 2;		// To encrypt a data with the smartcard & return the result
    public static final int OTCARD_OP_DECRYPTDATA						= 3;		// To decrypt a data with the smartcard
    public static final int OTCARD_OP_ENCRYPTDATA_WITHDECRYPTEST		= 4;	// To encrypt a data with the smartcard & then decrypt it & compare - return encrypted result
    public static final int OTCARD_OP_CREATE_OTCARDDATA					= 5;	// To encrypt a random key with the smartcard & return the encrypted data - To create the OTDATA
    public static final int OTCARD_OP_DECRYPT_OTCARDDATA				= 6;	// To decrypt the OTDATA with the smartcard & set the resulting OtCardKey


    public static final String INTENT_TYPE = "OTCARD_OP_TYPE";							// Operation to be executed - integer
    public static final String INTENT_DATAIN = "OTCARD_DATAIN";				// Data to encrypt/decrypt/sign depending on the operation - byte[]
    public static final String INTENT_DATAOUT = "OTCARD_DATAOUT";		// data decrypted/encrypted/signin output of the activity - byte[]
    //---------->> Callback Variables STARTS <<---------//
    public static  String mCallBackPin  = "";
    //---------->> Callback Variables ENDS <<---------//
    protected int mOperation = 0;
    protected Blob mBlobDataIn = null;
    protected Blob mBlobDataOut = null;

    private com.elrilix.mobile.mobileauth.MobileAuthContext mMobileAuthContext=null;
    private IProtectionCheckerNotification mProtectionNotifier=null;

    /**
     * Starts as the same code cancel() sets, so an activity that stops without success reports
     * that code.
     */
    private GenericErrorException mResult=new GenericErrorException(-2080374272);

    TextView mtvInstructs1=null;
    TextView mtvInstructs2=null;
    EditText metPin=null;
    Button mbtnOK=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMobileAuthContext = com.elrilix.mobile.mobileauth.MobileAuthContext.GetMobileAuthContext();
        mProtectionNotifier= ProtectionChecker.mNotifiers.get(mMobileAuthContext.GetUserID());
        mActionBarHelper.setSubtitle(mMobileAuthContext.GetUserName());
        mActionBarHelper.setDisplayHomeAsUpEnabled(true);

        // The default is a PIN check, used when there is no intent or no operation extra.
        mOperation = OTCARD_OP_CHECKPIN;
        Intent intent = getIntent();
        if (intent != null) {
            mOperation = intent.getIntExtra(INTENT_TYPE, OTCARD_OP_CHECKPIN);
            byte [] bbDataIn = intent.getByteArrayExtra(INTENT_DATAIN);
            // With no data extra mBlobDataIn stays null; the operations that need caller data
            // expect it to be provided.
            if (bbDataIn != null)
                mBlobDataIn = new Blob(bbDataIn);
        }
        // --------->> Initialize screen //<<----------
        //

        setContentView(R.layout.otcard);

        // --------->> Bind instructions textviews //<<----------
        //
        mtvInstructs1 = (TextView) findViewById(R.id.textOtCardInstructions1);
        if ( mOperation == OTCARD_OP_CREATE_OTCARDDATA)
            mtvInstructs1.setText("Your data needs to be protected by a smartcard. Please use your personal PIV card.");
        else if (  mOperation == OTCARD_OP_DECRYPT_OTCARDDATA )
            mtvInstructs1.setText("Your data are protected by your smartcard. Please use your personal PIV card..");

        mtvInstructs2 = (TextView) findViewById(R.id.textOtCardInstructions2);
        mtvInstructs2.setText("Present your card and type your PIN");


        // --------->> Bind OK button //<<----------
        //
        mbtnOK = (Button) findViewById(R.id.buttonOK);
        mbtnOK.setEnabled(false);

        mbtnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The terminal is looked up again at click time because the card may have been
                // removed since the screen appeared.
                ICardTerminal cardTerminal=getCardTerminal();
                if( cardTerminal == null )
                {
                    display("Your card is not detected. Please present your card again.", mtvInstructs2);
                }
                else
                {
                    performCardOperation(cardTerminal);
                }

            }
        });


        // --------->> Bind textedit box //<<----------
        //

        metPin = (EditText) findViewById(R.id.editPIN);
        metPin.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // The button follows PIN length only; a card is checked again when OK is pressed.
                if (s.length() > 0)
                    enableButton(true, mbtnOK);
                else
                    enableButton(false, mbtnOK);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        //---------->> Prepare pin callback STARTS <<---------//
        mCallBackPin = "";
        // The factory is created once per activity instance; on failure the error is shown and
        // setup stops, and getCardTerminal later returns null.
        if (mTerminalFactory == null) {
            try {

                mTerminalFactory = TerminalFactory.getFactory(this);
            } catch (Exception e) {
                CommonTools.Log(Log.ERROR, "TerminalFactory.getFactory error: " + e.toString());
                mtvInstructs2.setText("Error: " + e.toString());
            }

            if (mTerminalFactory == null) {
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The stored result is reported on the stop that ends the activity, so the notifier gets the
     * cancel code unless submit() has already replaced it with success.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Notify caller of result


        if( mProtectionNotifier != null && isFinishing() )
            mProtectionNotifier.protectionResultNotification(mResult, null);


    }
    /**
     * Submit the result and close the activity.
     */
    private void submit() {

        // ------------>>>> Sucess

        mResult=new GenericErrorException(0);
        Intent result = new Intent();
        // Output data is attached only when not empty; the create and decrypt card-data operations
        // empty it, so their callers get no extra.
        if (!mBlobDataOut.isEmpty())
            result.putExtra(INTENT_DATAOUT, mBlobDataOut.getBytes());
        setResult(RESULT_OK, result);
        finish();
    }
    /**
     * Cancel the activity, no result will be provided to the caller.
     */
    private void cancel() {

        mResult=new GenericErrorException(-2080374272);

        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Tries to get a terminal which has a Card inserted.
     * The method looks for an NFC terminal with a card present.
     *
     * @return the NFC terminal containing the Smart Card, null if no Smart Card is found.
     */
    protected ICardTerminal getCardTerminal()
    {
        /*
                Precondition : not terminalfactory = no way to do this
                Return :
                        if a terminal has been detected and is a NFC terminal : return it
                        else : null

         */
        ICardTerminal cardTerminalToGive =null;

        CommonTools.Log(Log.INFO, "--> getCardTerminal");


        // Without a terminal factory no terminal can be found, so null is returned.
        if (mTerminalFactory ==null) {
            CommonTools.Log(Log.ERROR,"No Terminal Factory !");
            CommonTools.Log(Log.INFO, "<-- getCardTerminal");
        }
        else
        {

            ICardTerminals terminals = mTerminalFactory.terminals();
            List<ICardTerminal> cardTerminals = null;

            //Used to get present card terminals.
            try {
                cardTerminals = terminals.list();
                ICardTerminal cardTerminal=null;
                // Only the first NFC terminal that has a card present is returned; terminals of
                // other types are ignored.
                for (ListIterator<ICardTerminal> iter = cardTerminals.listIterator(); iter.hasNext();) {
                    cardTerminal=iter.next();

                    if (!(cardTerminal.getType() == TerminalType.NFC ))
                    {
                        CommonTools.Log(Log.INFO, "Terminal is not NFC");

                    }
                    else
                    {
                        CommonTools.Log(Log.INFO, "Terminal is NFC");
                        if( cardTerminal.isCardPresent() ) {
                            CommonTools.Log(Log.INFO, "Card is present");
                            cardTerminalToGive=cardTerminal;
                            break;
                        }
                        else
                            CommonTools.Log(Log.INFO, "Card is not present");
                    }
                }


            } catch (CardException e) {
                // A card exception while listing terminals is logged, and the method then returns
                // null as if no card were present.
                CommonTools.Log(Log.INFO, "Card Exception: " + e.toString());
                e.printStackTrace();

            }

            // The OK button state also follows card presence: it is disabled when no card is
            // found, and enabled only when both a card and a PIN exist.
            if( cardTerminalToGive == null )
            {
                enableButton(false, mbtnOK);
            }
            else{
                if( cardTerminalToGive != null && metPin.getText().toString().length() > 0 )
                    enableButton(true,mbtnOK);
            }
            CommonTools.Log(Log.INFO, "<-- getCardTerminal");
        }

        return cardTerminalToGive;
    }




    //---------->> Callback Section STARTS <<---------//
    @Override
    public void handle(javax.security.auth.callback.Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        // Only the first callback is inspected; any other callbacks, or a first callback that is
        // not a PasswordCallback, are left unanswered without an exception.
        if (callbacks[0] instanceof PasswordCallback) {
            PasswordCallback passwordCallback = (PasswordCallback) callbacks[0];
            // We get the label of the smart card
            passwordCallback.getPrompt();
            // The keystore provider calls back here to get the PIN; mCallBackPin must already hold
            // the text typed by the user, which performCardOperation sets before loading the
            // keystore.
            passwordCallback.setPassword(mCallBackPin.toCharArray());
        }
    }
    //---------->> Callback Section ENDS <<---------//

    //---------->> ICardTerminalListener Section STARTS <<---------//
    /**
     * This method is called when a smart card is inserted in a terminal
     * @param terminal is the terminal from which you get card insertion event
     * @param callbackParameter callback parameter of the event
     */
    @Override
    public void cardInserted(ICardTerminal terminal, CallbackParameter callbackParameter) {

        CommonTools.Log(Log.INFO, "cardInserted EVENT");
        // Card insertion on an NFC terminal starts the operation straight away, using the PIN
        // already typed; with an empty PIN it only prompts.
        CommonTools.Log(Log.INFO, " ^^ cardInserted in " + terminal.getName() + " (" + terminal.getType() + ")");

        if (!(terminal.getType() == TerminalType.NFC))
        {
            CommonTools.Log(Log.INFO, "Terminal is not NFC");

        }
        else
            performCardOperation(terminal);
    }

    /**
     * This method is called when a smart card is removed from a terminal
     * @param terminal is the terminal from which you get card removal event
     * @param callbackParameter callback parameter of the event
     */
    @Override
    public void cardRemoved(ICardTerminal terminal, CallbackParameter callbackParameter) {
        CommonTools.Log(Log.INFO, "cardRemoved EVENT");

    }

    /**
     * This method is called when some terminals are added
     * @param terminals the list of terminals added
     * @param callbackParameter callback parameter of the event
     */
    @Override
    public void cardTerminalsAdded(List<ICardTerminal> terminals, CallbackParameter callbackParameter) {
        CommonTools.Log(Log.INFO, "cardTerminalsAdded EVENT");

    }

    /**
     * This method is called when a terminal is added
     * @param terminal the terminal added
     * @param callbackParameter callback parameter of the event
     */
    @Override
    public void cardTerminalAdded(ICardTerminal terminal, CallbackParameter callbackParameter) {
        CommonTools.Log(Log.INFO, "cardTerminalAdded EVENT");

    }

    /**
     * This method is called when a terminal is removed
     * @param terminal the terminal removed
     * @param callbackParameter callback parameter of the event
     */
    @Override
    public void cardTerminalRemoved(ICardTerminal terminal, CallbackParameter callbackParameter) {
        CommonTools.Log(Log.INFO, "cardTerminalRemoved EVENT");

    }
    //---------->> ICardTerminalListener Section ENDS <<---------//

    public void display(final String text, final TextView tv)
    {

        // These display helpers post to the main looper so they can be called from card listener
        // callbacks that may not run on the UI thread.
        Handler h = new Handler(this.getMainLooper());
        h.post(new Runnable() { public void run() { tv.setText(text); } });
    }
    public void display(final String text,final EditText et)
    {

        Handler h = new Handler(this.getMainLooper());
        h.post(new Runnable() { public void run() { et.setText(text); } });
    }
    /**
     * The enabled state is also applied through the main looper, so it takes effect after the
     * current UI work, not at once.
     */
    public void enableButton(final boolean enabled,final Button btn)
    {

        Handler h = new Handler(this.getMainLooper());
        h.post(new Runnable() { public void run() { btn.setEnabled(enabled); } });
    }
    private void performCardOperation(ICardTerminal terminal)
    {
		/*	Precondition : a terminalFactory and a terminal with a card
				mOperation
				mBlob

			Return :
				if EXECPTION pop message
				if SIGNATURE
					if no pin : pop message
					if sucess mBlob contains signature & submit
		 */
        CommonTools.Log(Log.INFO, "--> performCardOperation");

        boolean bOperationOk=false;
        // The PIN is copied into the static field before the provider is created, because handle()
        // reads it from there during keystore access.
        mCallBackPin = metPin.getText().toString();

        // An empty PIN is rejected before any card access, so the provider is never created
        // without a PIN.
        if( mCallBackPin.length() == 0 )
        {
            display("Type your PIN code", mtvInstructs2);
            CommonTools.Log(Log.INFO, "Empty PIN !");
            CommonTools.Log(Log.INFO, "<-- performCardOperation");
        }
        else
        {
            // The button is disabled during card access to prevent a second operation starting at
            // the same time.
            enableButton(false, mbtnOK);

            display("Connecting to smartcard...",mtvInstructs2);
            try {
                SmartCardSecurityParameters scParams=new SmartCardSecurityParameters();

                scParams.setContext(this);

                // Create reader list
                ArrayList<ICardTerminal> terminals = new ArrayList<ICardTerminal>();
                terminals.add(terminal);
                scParams.setReadersList(terminals);

                // Open Keystore with callback setting

                // Set OT as a provider of key operations

                SEAuthProvider otAuthentProvider = new SEAuthProvider("OT", 0.1,"OT-Provider-2015",scParams);

                // Without this handler the provider has no way to ask for the PIN, so key access
                // on the card cannot complete.
                otAuthentProvider.setCallbackHandler(this); //IMPORTANT :: To set an event handler to be the object

                // A new provider instance is added on every attempt; the keystore below is
                // requested from this exact instance, not looked up by name.
                Security.addProvider(otAuthentProvider);

                // Load OtCard keystore
                KeyStore keystore = KeyStore.getInstance("SEKEYSTORE", otAuthentProvider);
                // Loading with a null parameter relies on the provider to obtain the PIN through
                // the callback handler set above.
                keystore.load(null);

                String szOperation="";

                switch(mOperation)
                {
                    case OTCARD_OP_CHECKPIN:
                    {
                        szOperation="CheckPIN";
                        // Try a dummy signature to check if PIN is ok
                        mBlobDataIn = new Blob(32);
                        Random r = new Random();
                        r.nextBytes(mBlobDataIn.getBytes());
                        performCardSignature(keystore);
                        break;
                    }
                    case OTCARD_OP_SIGN:
                    {
                        szOperation="Sign";
                        performCardSignature(keystore);
                        break;
                    }
                    case OTCARD_OP_ENCRYPTDATA:
                    {
                        szOperation="Encrypt";
                        performCardEncryptUsingSignature(keystore);
                        break;
                    }
                    case OTCARD_OP_DECRYPTDATA:
                    {
                        szOperation="Decrypt";
                        performCardDecryptUsingSignature(keystore);
                        break;
                    }
                    case OTCARD_OP_ENCRYPTDATA_WITHDECRYPTEST:
                    {
                        // TEST
                        //----------------------------------------------------
                        szOperation="Encrypt/Decrypt";

                        // The clear input is copied before encryption because the decrypt step
                        // below replaces mBlobDataIn with the ciphertext.
                        Blob blobClear=new Blob(mBlobDataIn); // Backup clear data
                        performCardEncryptUsingSignature(keystore);
                        Blob blobEncrypted=new Blob(mBlobDataOut);  // Backup encrypted data
                        mBlobDataIn=new Blob(mBlobDataOut);  // Decrypt
                        performCardDecryptUsingSignature(keystore);

                        // --------------------------->> BEGIN TEST <<-----------------------------------
                        Blob blobClear2=new Blob(mBlobDataOut);
                        // After the round trip the fields are restored so the caller receives the
                        // encrypted data while mBlobDataIn again holds the clear data.
                        mBlobDataOut =new Blob(blobEncrypted);  // Set encrypted result
                        mBlobDataIn=new Blob(blobClear);  // Set the clear data
                        // A mismatch after encrypt then decrypt means the card cannot reverse its
                        // own encryption; the operation then fails and nothing is submitted.
                        if( !Arrays.equals(blobClear.getBytes(), blobClear2.getBytes()) )
                        {
                            throw new GenericErrorException(-2147467259);
                        }
                        break;
                        // --------------------------->> END TEST <<-----------------------------------

                    }
                    case OTCARD_OP_CREATE_OTCARDDATA:
                    {

                        // Create data needed for Open PIV ARKEY card
                        // It consists in
                            // - a symmetric key that will be kept in memory and will release the mobile encryption key
                            // - This symetric key is protected by the OtCard. A OtCard encrypted blob is generated from the symetric key.
                        szOperation="Create card data";


                        // Create the new user key
                        CommonSymetricKey otCardKey=new CommonSymetricKey(256);

                        // The fresh 256-bit key is the data protected by the card; its clear bytes
                        // become the encryption input.
                        mBlobDataIn   = new Blob(otCardKey.getKeyBytes());


                        Blob blobClear=new Blob(mBlobDataIn); // Backup clear data
                        performCardEncryptUsingSignature(keystore);
                        Blob blobEncrypted=new Blob(mBlobDataOut);  // Backup encrypted data. We don't care about OtCard error
                        mBlobDataIn=new Blob(mBlobDataOut);  // Decrypt
                        performCardDecryptUsingSignature(keystore);

                        // --------------------------->> BEGIN TEST <<-----------------------------------

                        Blob blobClear2=new Blob(mBlobDataOut);
                        // The key and its encrypted form are stored in the context only after this
                        // round trip succeeds, so unusable encrypted data is never saved.
                        if( !Arrays.equals(blobClear.getBytes(), blobClear2.getBytes()) )
                        {
                            throw new GenericErrorException(-2147467259);
                        }

                        //------------------------------------------------------------------------------------------------------
                        // Only when we are sure the smartcard can encrypt and decrypt, set the OtCardData which will be saved
                        mMobileAuthContext.setOtCardKey(otCardKey); // Security Weakness = Key remains always in memory
                        // Only the encrypted form is meant to be saved; the clear key is handed to
                        // the context in memory on the line above.
                        mMobileAuthContext.setOtCardEncryptedData( blobEncrypted.getBytes() ); // Data which will be saved

                        // Both blobs are emptied so the clear key bytes are not left in the
                        // activity fields; submit() then sends no output extra because
                        // mBlobDataOut is empty.
                        mBlobDataIn.empty();
                        mBlobDataOut.empty();

                        break;
                    }
                    case OTCARD_OP_DECRYPT_OTCARDDATA:
                    {

                        // Generated OtCardData (encrypted symmetric key) is decrypted back by SmartCard.
                        // The decrypted key is set in the ProtectionChecker of mMobileAuthContext (Tricky point)
                        // and will be used by ProtectionChecker to release mobile encryption key

                        szOperation="Decrypted card data";
                        // The input comes from the encrypted data previously stored for the user,
                        // not from the intent.
                        mBlobDataIn=new Blob(mMobileAuthContext.getUserOtCardEncryptedData());


                        performCardDecryptUsingSignature(keystore);

                        //------------------------------------------------------------------------------------------------------
                        // Only when we are sure the smartcard can decrypt, set the OTCARD Key which will be used to access the MobileKey.



                        CommonSymetricKey otCardKey=new CommonSymetricKey(mBlobDataOut.getBytes());


                        // The decrypted key is given to the protection checker, which uses it to
                        // open the mobile key.
                        mMobileAuthContext.getProtectionChecker().setOtCardKey(otCardKey);    // Will be used to open Mobile Key

                        // The blobs are emptied after use, so this operation also returns no data
                        // to the caller.
                        mBlobDataIn.empty();
                        mBlobDataOut.empty(); // No more needed

                        break;
                    }
                }
                // Reached only when no case threw; an unknown operation value also reaches here
                // and counts as success.
                bOperationOk=true;
                display("Operation '" + szOperation + "' succeeded", mtvInstructs2);
            }
            catch (CryptoException exception) {			// While using PIN code callback



                // These error codes are the ones produced by the helpers below: one maps keystore
                // failures to "certificate not found" and the other is treated as a wrong PIN.
                switch(exception.mErrorCode)
                {
                    case -2130632684:
                        display("Certificate not found in card.", mtvInstructs2);
                        break;

                    case -2130620396:
                    {
                        // A wrong PIN clears the field so the user must type it again.
                        display("", metPin); // Empty the pin code box
                        display("Bad PIN code. Type your PIN code", mtvInstructs2);
                        break;
                    }
                    default:
                        display("CryptoException: " + exception.mErrorCode, mtvInstructs2);
                }
            }
            catch (Exception exception) {					// Autre erreur / exception
                display("[ ] Exception in performCardOperation : (" + String.valueOf(exception.getClass())+ ") "+ exception.getMessage(),mtvInstructs2);
            }

            // The button is enabled again after every attempt, success or failure, so the user can
            // retry.
            enableButton(true,mbtnOK);
            CommonTools.Log(Log.INFO, "<-- performCardOperation: " + bOperationOk);

            // submit() runs only after a full success; on failure the activity stays open for
            // another try.
            if (bOperationOk)
                submit();
        }

    }
    /**
     * Signs mBlobDataIn with the card private key and leaves the signature in mBlobDataOut;
     * keystore errors are mapped to the "certificate not found" code.
     */
    private void performCardSignature(KeyStore _keystore) throws CryptoException, GenericErrorException
    {
        // Prerequis
        //	- Interactive
        //	- Keystore defined
        //	- Card connected
        //	- PIN code already set in mCallBackPin
        // Postrequis
        //	- mBlobDataOut contains signature
        // Enum possible values :
        //					ALGORITHM_SHA1_WITH_RSA = 65539
        //					ALGORITHM_SHA384_WITH_RSA = 196613
        //					ALGORITHM_SHA512_WITH_RSA = 262149
        //					ALGORITHM_SHA256_WITH_RSA = 196612


        CommonTools.Log(Log.INFO, "--> performCardSignature");

        // -------- Try to retreive the private key of the Keystore --------------------------------------------
        try {

            // The alias string must match the card's PIV authentication entry exactly; it is
            // repeated in every card helper below, so a change must be made in all of them.
            PrivateKey pvkp = (PrivateKey)_keystore.getKey("X.509 Certificate for PIV Authentication", null);

            // Transformer la cl√© en CommonPrivateKey
            CommonPrivateKey pivkp=new CommonPrivateKey(pvkp);

            // 196612 selects SHA256 with RSA, according to the value list above.
            mBlobDataOut = pivkp.sign(mBlobDataIn, 196612, "OT");

        } catch (CryptoException e) {
            throw e;
        } catch (UnrecoverableKeyException e) {
            throw new CryptoException(-2130632684);
        } catch (KeyStoreException e) {
            throw new CryptoException(-2130632684);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(-2130632684);
        }

        CommonTools.Log(Log.INFO, "<-- performCardSignature");
    }

    /**
     * Encrypts with the public key of the card certificate; a missing certificate raises the code
     * that the caller shows as a bad PIN.
     */
    private void performCardEncrypt(KeyStore _keystore) throws CryptoException, GenericErrorException
    {
        //	Prerequis
        //		- Keystore defined
        //		- Card connected
        //	Postrequis
        //		- mBlobDataOut contains encrypted data

        CommonTools.Log(Log.INFO, "--> performCardEncrypt");


        X509Certificate storeCert;

        // -------- ENCRYPT STARTS --------------------------------------------
        try {

            storeCert = (X509Certificate) _keystore.getCertificate("X.509 Certificate for PIV Authentication");

            if( storeCert != null )
            {

                // Transformer la cle en CommonPublicKey
                CommonPublicKey upk=new CommonPublicKey(storeCert.getPublicKey());
                mBlobDataOut = upk.encrypt(mBlobDataIn);

            }
            else
            {
                CommonTools.Log(Log.ERROR, "Certificate not found !");
                throw new CryptoException(-2130620396);
            }

        } catch (CryptoException e) {
            // Self-generated exception
            throw e;
        } catch (KeyStoreException e) {
            throw new CryptoException(-2130632684);
        } catch (DeviceUncompatibilityException e) {
            throw new GenericErrorException(-2130640892);
        } catch (RequiredKeyNotReadableException e) {
            throw new GenericErrorException(-2130640892);
        } catch (InternalErrorException e) {
            throw new GenericErrorException(-2130640892);
        } catch (GenericErrorException e) {
            throw e;
        }
        // -------- ENCRYPT ENDS --------------------------------------------

        CommonTools.Log(Log.INFO, "<-- performCardEncrypt");
    }
    /**
     * Decrypts mBlobDataIn with the card private key into mBlobDataOut.
     */
    private void performCardDecrypt(KeyStore _keystore) throws CryptoException, GenericErrorException
    {
        //	Prerequis
        //		- Keystore defined
        //		- Card connected
        //	Postrequis
        //		- mBlobDataOut contains decrypted data

        CommonTools.Log(Log.INFO, "--> performCardDecrypt");


        // -------- DECRYPT STARTS --------------------------------------------
        try {


            // Try to retreive the private key of the Keystore
            PrivateKey pvkp = (PrivateKey)_keystore.getKey("X.509 Certificate for PIV Authentication", null);


            // Transformer la cl√© en CommonPrivateKey
            CommonPrivateKey pivkp=new CommonPrivateKey(pvkp);


            mBlobDataOut = pivkp.decrypt(mBlobDataIn, "OT");
        }
        catch (CryptoException e) {
            throw e;
        } catch (UnrecoverableKeyException e) {
            throw new CryptoException(-2130632684);
        } catch (KeyStoreException e) {
            throw new CryptoException(-2130632684);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(-2130632684);
        } catch (DeviceUncompatibilityException e) {
            throw new GenericErrorException(-2130640892);
        } catch (RequiredKeyNotReadableException e) {
            throw new GenericErrorException(-2130640892);
        } catch (InternalErrorException e) {
            throw new GenericErrorException(-2130640892);
        }
        // -------- DECRYPT ENDS --------------------------------------------

        CommonTools.Log(Log.INFO, "<-- performCardDecrypt");
    }

    /**
     * Encryption here is done through the private key with CryptoManager; this is the form used by
     * every encrypting operation in performCardOperation.
     */
    private void performCardEncryptUsingSignature(KeyStore _keystore) throws CryptoException, GenericErrorException
    {
        //	Prerequis
        //		- Keystore defined
        //		- Card connected
        //	Postrequis
        //		- mBlobDataOut contains encrypted data

        CommonTools.Log(Log.INFO, "--> performCardEncryptUsingSignature");


        // -------- ENCRYPT STARTS --------------------------------------------
        try {
            // Try to retreive the private key of the Keystore
            PrivateKey pvkp = (PrivateKey)_keystore.getKey("X.509 Certificate for PIV Authentication", null);


            // Transformer la cl√© en CommonPrivateKey
            CommonPrivateKey pivkp=new CommonPrivateKey(pvkp);


            mBlobDataOut=CryptoManager.encryptUsingSignature(pivkp, mBlobDataIn,"OT");
        }
        catch (CryptoException e) {
            throw e;
        } catch (KeyStoreException e) {
            throw new CryptoException(-2130632684);
        } catch (GenericErrorException e) {
            throw e;
        } catch (UnrecoverableKeyException e) {
            throw new CryptoException(-2130632684);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(-2130632684);
        }
        // -------- ENCRYPT ENDS --------------------------------------------

        CommonTools.Log(Log.INFO, "<-- performCardEncryptUsingSignature");
    }



    /**
     * Reverses performCardEncryptUsingSignature using the same card key, so the two must stay
     * paired.
     */
    private void performCardDecryptUsingSignature(KeyStore _keystore) throws CryptoException, GenericErrorException
    {
        //	Prerequis
        //		- Keystore defined
        //		- Card connected
        //	Postrequis
        //		- mBlobDataOut contains decrypted data

        CommonTools.Log(Log.INFO, "--> performCardDecryptUsingSignature");


        // -------- DECRYPT STARTS --------------------------------------------
        try {


            // Try to retreive the private key of the Keystore
            PrivateKey pvkp = (PrivateKey)_keystore.getKey("X.509 Certificate for PIV Authentication", null);

            // Transformer la cl√© en CommonPrivateKey
            CommonPrivateKey pivkp=new CommonPrivateKey(pvkp);


            mBlobDataOut=CryptoManager.decryptUsingSignature(pivkp, mBlobDataIn,"OT");
        }				catch (CryptoException e) {
            throw e;
        } catch (KeyStoreException e) {
            throw new CryptoException(-2130632684);
        } catch (GenericErrorException e) {
            throw e;
        } catch (UnrecoverableKeyException e) {
            throw new CryptoException(-2130632684);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(-2130632684);
        }
        // -------- DECRYPT ENDS --------------------------------------------

        CommonTools.Log(Log.INFO, "<-- performCardDecryptUsingSignature");
    }










    @Override
    public void onBackPressed() {

        // The showing-activity state is set before the default back handling finishes the
        // activity.
        com.elrilix.mobile.mobileauth.MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
        super.onBackPressed();

    }

    ITerminalFactory mTerminalFactory = null;
}
