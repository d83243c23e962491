/*
 * Keeps one account record per package name, cached in currentAcc, and moves it to and from
 * MobileAuthContext storage under the current user ID. setAccount caches a new Account, then
 * sizes, fills and saves a Blob holding one type byte and six strings. getAccount reads the same
 * layout back, and deleteAccount removes the file named by the cached record. The constructor
 * loads the record at once, so currentAcc stays null when the name is empty, nothing is stored or
 * reading fails.
 */
package com.elrilix.mobile.mobileautofill;

import android.text.TextUtils;

import com.elrilix.mobile.mobileauth.Blob;
import com.elrilix.mobile.mobileauth.BlobException;
import com.elrilix.mobile.mobileauth.MobileAuthContext;
import com.elrilix.mobile.mobileauth.Storage_File;

public class DataHandler {

    /**
     * Set only by setAccount and getAccount; getBlobLength and deleteAccount read it, so it must
     * hold the record they act on.
     */
    public Account currentAcc = null;

    public class Account {
        private String title;
        private String pkgname;
        private String username;
        private String password;
        private String appid;
        private String accid;

        public String getTitle(){
            return title;
        }
        public void setTitle(String title){
            this.title = title;
        }

        public String getPkgname() {
            return pkgname;
        }
        public void setPkgname(String pkgname) {
            this.pkgname = pkgname;
        }

        public String getUsername() {
            return username;
        }
        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }
        public void setPassword(String password) {
            this.password = password;
        }

        public String getAppid() {
            return appid;
        }
        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getAccid() {
            return accid;
        }
        public void setAccid(String accid) {
            this.accid = accid;
        }
    }


    public DataHandler(String pkgname){
      // A BlobException is only printed; currentAcc stays null because getAccount assigns it only
      // after all six fields are read.
      try {
        getAccount(pkgname);
      } catch (BlobException e) {
        e.printStackTrace();
      }
    }


    public boolean setAccount (String title, String pkgname, String username, String password, String appid, String accid) throws BlobException {
        Account acc = new Account();

        acc.setTitle(title);
        acc.setPkgname(pkgname);
        acc.setUsername(username);
        acc.setPassword(password);
        acc.setAppid(appid);
        acc.setAccid(accid);

        // Must be assigned before getBlobLength runs, since that method sizes the Blob from
        // currentAcc rather than from these arguments.
        currentAcc = acc;

        Blob blob = new Blob(getBlobLength());
        // The strings must be written in exactly the order getAccount reads them, after the type
        // byte it skips.
        blob.writeByte((byte) 0x01);
        blob.writeString(title);
        blob.writeString(pkgname);
        blob.writeString(username);
        blob.writeString(password);
        blob.writeString(appid);
        blob.writeString(accid);

        // saveBlob is reached through a cast, so any storage that is not a Storage_File throws
        // ClassCastException here.
        return ((Storage_File) MobileAuthContext.GetMobileAuthContext().getStorage()).saveBlob(pkgname, MobileAuthContext.GetMobileAuthContext().GetUserID(), blob);
    }

    private int getBlobLength(){
        // One byte for the type marker plus the Blob size of each of the six strings.
        int lentgh = 1;
        lentgh += Blob.getBlobLengthForString(currentAcc.getTitle());
        lentgh += Blob.getBlobLengthForString(currentAcc.getPkgname());
        lentgh += Blob.getBlobLengthForString(currentAcc.getUsername());
        lentgh += Blob.getBlobLengthForString(currentAcc.getPassword());
        lentgh += Blob.getBlobLengthForString(currentAcc.getAppid());
        lentgh += Blob.getBlobLengthForString(currentAcc.getAccid());
        return lentgh;
    }

    public void getAccount(String pkgname) throws BlobException {
        Account acc = new Account();

        if(TextUtils.isEmpty(pkgname)){
            currentAcc = null;
        } else {
            Blob blob = MobileAuthContext.GetMobileAuthContext().getStorage().getBlob(pkgname, MobileAuthContext.GetMobileAuthContext().GetUserID(), "");
            if(blob == null)
                currentAcc = null;
            else{
                // Read only to advance past it; its value is not checked.
                blob.readByte(); //blob type

                acc.setTitle(blob.readString());
                acc.setPkgname(blob.readString());
                acc.setUsername(blob.readString());
                acc.setPassword(blob.readString());
                acc.setAppid(blob.readString());
                acc.setAccid(blob.readString());
                currentAcc = acc;
            }
        }
    }

    public boolean deleteAccount(){
        if(currentAcc == null)
            return false;
        // Deletes by the cached package name and the current user ID; currentAcc itself is left
        // unchanged.
        return MobileAuthContext.GetMobileAuthContext().getStorage().deleteFile(currentAcc.getPkgname(), MobileAuthContext.GetMobileAuthContext().GetUserID());
    }

}
