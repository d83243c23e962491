/*
 * Answers NFC reader commands as a host card emulation service, using a small state machine. A
 * SELECT for the fixed AID returns the user's device ID bytes followed by 9000. A start marker
 * arms the receiver, the next two long commands carrying QR_HEADER are kept as the two halves of a
 * QR payload, and an end marker joins them, strips the headers and passes the text to analyseScan,
 * whose result goes back to the reader. Every command first checks whether the user must
 * authenticate again; if so, the halves are dropped, a notification is posted and ERR_AUTH is
 * returned. The receiving flags are static, while the halves belong to each instance.
 */
package com.elrilix.mobile.mobilerfid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.elrilix.mobile.mobileauth.ApplicationContext;
import com.elrilix.mobile.mobileauth.ApplicationsListActivity;
import com.elrilix.mobile.mobileauth.DecryptionException;
import com.elrilix.mobile.mobileauth.DeviceUncompatibilityException;
import com.elrilix.mobile.mobileauth.GenericErrorException;
import com.elrilix.mobile.mobileauth.IMEINotFoundException;
import com.elrilix.mobile.mobileauth.InternalErrorException;
import com.elrilix.mobile.mobileauth.InvalidCodeException;
import com.elrilix.mobile.mobileauth.MobileAuthContext;
import com.elrilix.mobile.mobileauth.MustSetPasswordException;
import com.elrilix.mobile.mobileauth.NotEnrolledException;
import com.elrilix.mobile.mobileauth.OperationResult;
import com.elrilix.mobile.mobileauth.PasswordCanceledException;
import com.elrilix.mobile.mobileauth.ProtectionChecker;
import com.elrilix.mobile.mobileauth.R;
import com.elrilix.mobile.mobileauth.RequiredKeyNotEnrolledException;
import com.elrilix.mobile.mobileauth.RequiredKeyNotReadableException;
import com.elrilix.mobile.mobileauth.StorageCryptoException;
import com.elrilix.mobile.mobileauth.UnauthorizedDeviceException;
import com.elrilix.mobile.mobileauth.UnknownOperationException;
import com.elrilix.mobile.mobileauth.UnreadableDeviceDataException;
import com.elrilix.mobile.mobileauth.UnsecureDeviceException;
import com.elrilix.mobile.mobileauth.UnsupportedVersionException;

import java.io.IOException;
import java.util.Arrays;

/**
 * HostApduService exists only from API 19 (KitKat), which this annotation records.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class HostCardEmulator extends HostApduService {
    // ISO-DEP command HEADER for selecting an AID.
    // Format: [Class | Instruction | Parameter 1 | Parameter 2]
    private static final String SELECT_HEADER = "00A40400";
    // "OK" status word sent in response to SELECT AID command (0x9000)
    private static final byte[] SELECT_OK_SW = {(byte) 0x90, (byte) 0x00};

    /**
     * Public and not final, but SELECT_APDU is built from it once during class initialisation, so
     * reassigning it later does not change which SELECT is recognised. It must stay declared above
     * SELECT_APDU, because static fields initialise in textual order.
     */
    public static String AID = "F84761824982";
    // Format: [Class | Instruction | Parameter 1 | Parameter 2 | Length | Data]
    private static final byte[] SELECT_APDU = buildSelectAPDU(AID);

    private static final byte[] AID_ERROR = {0x6F, 0x00}; // "ERROR" status word sent in response to error command

    /**
     * Shared by every instance and kept between commands: STARTQR sets the first, a first chunk
     * moves it to the second, and a second chunk or a SELECT clears both.
     */
    private static boolean ISRECEIVING_QR_1 = false;
    private static boolean ISRECEIVING_QR_2 = false;

    private static final byte[] STARTQR = { 0x73, 0x74, 0x61, 0x72, 0x74, 0x71, 0x72 }; // startqr
    private static final byte[] ENDQR = { 0x65, 0x6E, 0x64, 0x71, 0x72 }; // endqr

    /**
     * The same seven bytes as STARTQR followed by one more; these eight bytes are cut from each
     * chunk before the halves are joined.
     */
    private static final byte[] QR_HEADER = {0x73, 0x74, 0x61, 0x72, 0x74, 0x71, 0x72, 0x31}; // start qr part 1

    private static final byte[] ERR_AUTH = {0x51, 0x52, 0x41, 0x55, 0x54, 0x48};

    /**
     * Hold the two received chunks, header included, until ENDQR joins them; both are cleared
     * after joining or when re-authentication is due.
     */
    private byte[] QRcodePart1;
    private byte[] QRcodePart2;

    @Override
    public byte[] processCommandApdu(byte[] commandAPDU, Bundle bundle) {
        byte[] rByte;
        MobileAuthContext mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
        if(mMobileAuthContext == null){
            try {
                mMobileAuthContext = MobileAuthContext.GetMobileAuthContext(new ApplicationContext(this.getApplicationContext()));
            } catch (InternalErrorException e) {
                e.printStackTrace();
                return AID_ERROR;
            } catch (DeviceUncompatibilityException e) {
                e.printStackTrace();
                return AID_ERROR;
            }
        }

        if(mMobileAuthContext != null){
            // Checked before every other branch, so no chunk is stored and no SELECT is answered
            // while authentication is due.
            if (ProtectionChecker.userNeedToAuth(mMobileAuthContext, 2, true)) {
                mMobileAuthContext.setNfcCommunication(true);
                notifyUser("You must enter the password again");
                QRcodePart1 = null;
                QRcodePart2 = null;
                rByte = ERR_AUTH;
            } else if(DataHandler.isSubset(commandAPDU, QR_HEADER) && ISRECEIVING_QR_1 && commandAPDU.length > 100){
                QRcodePart1 = commandAPDU;
                ISRECEIVING_QR_1 = false;
                ISRECEIVING_QR_2 = true;
                rByte = SELECT_OK_SW;
            } else if(DataHandler.isSubset(commandAPDU, QR_HEADER) && ISRECEIVING_QR_2 && commandAPDU.length > 100){
                QRcodePart2 = commandAPDU;
                ISRECEIVING_QR_1 = false;
                ISRECEIVING_QR_2 = false;
                rByte = SELECT_OK_SW;
            } else if (Arrays.equals(SELECT_APDU, commandAPDU)) {
                ISRECEIVING_QR_1 = false;
                ISRECEIVING_QR_2 = false;
                mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
                String mVirtualMobileID = mMobileAuthContext.getStorage().GetUserIDToDeviceID(mMobileAuthContext.GetUserID());
                byte[] rByte2 = DataHandler.hexStringToByteArray(mVirtualMobileID);

                rByte = DataHandler.concatArrays(rByte2, new byte[][] { SELECT_OK_SW });

            } else if (DataHandler.isSubset(commandAPDU, STARTQR)){
                ISRECEIVING_QR_1 = true;
                ISRECEIVING_QR_2 = false;
                rByte = SELECT_OK_SW;
            } else if (DataHandler.isSubset(commandAPDU, ENDQR) && !ISRECEIVING_QR_1 && !ISRECEIVING_QR_2
                    && QRcodePart1 != null && QRcodePart2 != null){

                // Drops the eight header bytes from each half; two 120-byte chunks leave 112 + 112
                // = 224 payload bytes.
                byte[] QRcodePart1Clean = Arrays.copyOfRange(QRcodePart1, QR_HEADER.length, QRcodePart1.length);
                byte[] QRcodePart2Clean = Arrays.copyOfRange(QRcodePart2, QR_HEADER.length, QRcodePart2.length);

                byte[] QRcode = DataHandler.concatArrays(QRcodePart1Clean, new byte[][] {QRcodePart2Clean} );
                QRcodePart1 = null;
                QRcodePart2 = null;

                // Converting the bytes to hex and then hex to ASCII yields the QR text passed to
                // analyseScan.
                String strQRcode = DataHandler.bytesToHexString(QRcode);
                strQRcode = DataHandler.hexToAscii(strQRcode);
                // Authentication is checked again before analysis; here the answer is AID_ERROR
                // followed by 9000, four bytes, rather than ERR_AUTH.
                if (ProtectionChecker.userNeedToAuth(mMobileAuthContext, 2, true)) {
                    notifyUser("You must enter the password again");
                    mMobileAuthContext.setNfcCommunication(true);
                    rByte = DataHandler.concatArrays(AID_ERROR, new byte[][] { SELECT_OK_SW });
                } else if (strQRcode.length() > 0){
                    OperationResult result = null;
                    // Each listed exception is only printed, leaving result null, which is
                    // answered with AID_ERROR below.
                    try {
                        result = mMobileAuthContext.analyseScan(strQRcode, true, false, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NotEnrolledException e) {
                        e.printStackTrace();
                    } catch (UnknownOperationException e) {
                        e.printStackTrace();
                    } catch (InvalidCodeException e) {
                        e.printStackTrace();
                    } catch (InternalErrorException e) {
                        e.printStackTrace();
                    } catch (StorageCryptoException e) {
                        e.printStackTrace();
                    } catch (UnreadableDeviceDataException e) {
                        e.printStackTrace();
                    } catch (DecryptionException e) {
                        e.printStackTrace();
                    } catch (UnauthorizedDeviceException e) {
                        e.printStackTrace();
                    } catch (IMEINotFoundException e) {
                        e.printStackTrace();
                    } catch (UnsecureDeviceException e) {
                        e.printStackTrace();
                    } catch (DeviceUncompatibilityException e) {
                        e.printStackTrace();
                    } catch (RequiredKeyNotEnrolledException e) {
                        e.printStackTrace();
                    } catch (RequiredKeyNotReadableException e) {
                        e.printStackTrace();
                    } catch (PasswordCanceledException e) {
                        e.printStackTrace();
                    } catch (MustSetPasswordException e) {
                        e.printStackTrace();
                    } catch (UnsupportedVersionException e) {
                        e.printStackTrace();
                    } catch (GenericErrorException e) {
                        e.printStackTrace();
                    }

                    if(result == null){
                        rByte = AID_ERROR;
                    } else {
                        int resultLength = result.mStrResult.length();
                        // Only results of 1 to 32 characters are sent. A 10-character result gives
                        // intToByteArray(10), then the result's getBytes() output, then 9000. Only
                        // this success path calls setNfcCommunication(false).
                        if(resultLength > 0 && resultLength <= 32){
                            rByte =  DataHandler.concatArrays(DataHandler.intToByteArray(resultLength),
                                    new byte[][] { DataHandler.concatArrays(result.mStrResult.getBytes(), new byte[][] {SELECT_OK_SW})});
                            mMobileAuthContext.setNfcCommunication(false);
                        } else
                            rByte = AID_ERROR;
                    }
                } else {
                    rByte = AID_ERROR;
                }
            } else {
                // Any unmatched command, such as ENDQR before both halves are held, gets
                // AID_ERROR.
                rByte = AID_ERROR;
            }
        } else {
            notifyUser("Something went wrong, please open QRentry and try again !");
            rByte = AID_ERROR;
        }

        return rByte;

    }

    /**
     * Nothing is reset here, so the static flags and stored halves carry over when the link is
     * lost or another AID is selected.
     */
    @Override
    public void onDeactivated(int i) {

    }

    /**
     * Build APDU for SELECT AID command. This command indicates which service a reader is
     * interested in communicating with. See ISO 7816-4.
     *
     * @param aid Application ID (AID) to select
     * @return APDU for SELECT AID command
     */
    public static byte[] buildSelectAPDU(String aid) {
        // Format: [Class | Instruction | Parameter 1 | Parameter 2 | Length | Data]
        return  DataHandler.hexStringToByteArray(SELECT_HEADER + String.format("%02X", aid.length() / 2) + aid);
    }

    /**
     * Posts a high-importance notification with a fixed title and the given text; tapping it opens
     * ApplicationsListActivity in a new, cleared task.
     */
    public void notifyUser(String messageText) {
        Context ctx = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID means each call replaces the previous notification instead of adding another.
        int NOTIFICATION_ID = 249;
        String CHANNEL_ID = "channel-nfc";

        // Channels exist only from Android O; creating one with an existing ID leaves that channel
        // in place.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "NFC Channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }

        String mTitle = "Password needed";
        String mText = messageText;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setContentTitle(mTitle).setContentText(mText);
        Intent intentApplicationsListActivity = new Intent(this, ApplicationsListActivity.class);
        intentApplicationsListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The low 28 bits of the current time serve as the request code, so calls get distinct
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes one whose code coincides.
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueInt, intentApplicationsListActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        if(notificationManager != null)
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
