/*
 * Lists the current user's audit events as inflated rows in a vertical layout and lets the user
 * delete synchronized events, either one at a time or all at once. Rows are built from the shared
 * AuditEventsSaved list, and after any deletion appendAuditList clears the layout and rebuilds
 * every row from that list. Note events take their text from the clear note content, while
 * credential events show the login and the application name. The static s_audit_activity is set in
 * onCreate and serves as the dialog and toast context for the delete-all path, so onCreate must
 * run before that menu action.
 */
package com.elrilix.mobile.mobileauth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AuditEventsActivity extends ActionBarActivity {

    public static AuditEventsActivity s_audit_activity;
    private LinearLayout llEventList;
    /**
     * Read once when the activity object is constructed, so it keeps whatever AuditEventsSaved the
     * shared context held then; the purge and the row rebuild both go through this same object.
     */
    private AuditEventsSaved auditEventsSaved = MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_list);

        llEventList = (LinearLayout) findViewById(R.id.llEventList);
        s_audit_activity = this;

        // Runs after llEventList is looked up, because appendAuditList begins by clearing that
        // layout.
        appendAuditList();

        // Show menu
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android Q, reflection forces ViewConfiguration's private sHasPermanentMenuKey
            // flag to false so the options menu is offered in the action bar overflow; any
            // reflection failure is only printed and the flag is left unchanged.
            ViewConfiguration config = ViewConfiguration.get(this);
            try {
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Set subtitle
        mActionBarHelper.setSubtitle(MobileAuthContext.GetMobileAuthContext().GetUserName());
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected routes to
        // onBackPressed.
        mActionBarHelper.setDisplayHomeAsUpEnabled(true);
    }

    public void appendAuditList() {

        // Clearing first lets this method run again after each deletion without duplicating rows.
        llEventList.removeAllViews();

        List<AuditEvent> eventList = auditEventsSaved.getListAuditEvents();
        LinearLayout llRow;

        // Get all events from userID
        Iterator<AuditEvent> eventIt = eventList.iterator();
        while (eventIt.hasNext()) {
            final AuditEvent event = eventIt.next();

            // Get one by one in eventIt
            llRow = (LinearLayout) LayoutInflater.from(AuditEventsActivity.this).inflate(R.layout.audit_list_item, null);
            llRow.setBackgroundResource(R.drawable.group_list_item_background);
            llRow.setEnabled(true);

            ImageView ivItemLogo = (ImageView) llRow.findViewById(R.id.ivItemLogo);
            TextView tvAuditTitle = (TextView) llRow.findViewById(R.id.tvAuditTitle);
            TextView tvAuditContent = (TextView) llRow.findViewById(R.id.tvAuditContent);
            TextView tvAuditDate = (TextView) llRow.findViewById(R.id.tvAuditDate);
            ImageButton ibDeleteAuditEvent = (ImageButton) llRow.findViewById(R.id.ibDeleteAuditEvent);

            // Only synchronized events get a delete button; unsynchronized ones stay, just as
            // purgeEventList keeps them.
            if (!event.isSynchronized()) {
                ibDeleteAuditEvent.setVisibility(View.GONE);
            } else {
                ibDeleteAuditEvent.setVisibility(View.VISIBLE);
                ibDeleteAuditEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The stored file is deleted only when the event was really removed from
                        // the shared list, so a tap on a stale row leaves storage alone; the list
                        // is rebuilt in either case.
                        if (MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents().remove(event)) {
                            MobileAuthContext.GetMobileAuthContext().getStorage().deleteFile("audit_", MobileAuthContext.GetMobileAuthContext().GetUserID(), event.getAuditId());
                        }
                        appendAuditList();
                    }
                });
            }

            // Different logos, contents n° of lines, size..
            if (event.getNoteId() != null && !event.getNoteId().equals("")) {
                // Note event
                ivItemLogo.setImageResource(R.drawable.ic_action_notes);

                final long eType = event.getType();
                final String eNoteId = event.getNoteId();
                // Event dates are kept in seconds and Date expects milliseconds, e.g. 90 s becomes
                // 90000 ms.
                final long eDate = event.getDate() * 1000L;

                String title = getEventType(eType);
                tvAuditTitle.setText(title);

                try {
                    Blob contentBlob = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getClearNoteContent(eNoteId);

                    // The clear note content starts with a byte and a long ahead of the text; they
                    // are read only to advance to the string.
                    contentBlob.readByte(); // Skipped
                    contentBlob.readLong(); // Skipped
                    String content = contentBlob.readString16();

                    tvAuditContent.setText(content);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a missing note, hides the content line instead of
                    // showing partial text.
                    tvAuditContent.setVisibility(View.GONE);
                }

                // SimpleDateFormat uses the device's default time zone and locale.
                tvAuditDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(eDate)));
            } else {
                // Credential event
                ivItemLogo.setImageResource(R.drawable.ic_star);
                final long eType = event.getType();
                final String eAppId = event.getAppId();
                final String eLogin = event.getLogin();
                final long eDate = event.getDate() * 1000L;

                String title = getEventType(eType);
                tvAuditTitle.setText(title);

                // Stays empty if the application config lookup fails, which gives text such as
                // "login @ ".
                String appName = "";
                try {
                    appName = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getApplicationConfig(eAppId).getAppName();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tvAuditContent.setText(eLogin + " @ " + appName);

                tvAuditDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(eDate)));
            }

            llRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            llEventList.addView(llRow);
            // A separator follows every row, including the last one.
            llEventList.addView(LayoutInflater.from(AuditEventsActivity.this).inflate(R.layout.view_separator, null));
        }
    }

    /**
     * Maps the known event type codes to localized titles; any other code keeps the fallback
     * "Audit Event".
     */
    private String getEventType(long _id) {
        String res = "Audit Event";

        if (_id == 0x0300000D) {
            res = getString(R.string.audit_account_creation);
        } else if (_id == 0x03000006) {
            res = getString(R.string.audit_account_modification);
        } else if (_id == 0x03000001) {
            res = getString(R.string.audit_use_of_account);
        } else if (_id == 0x0300000B) {
            res = getString(R.string.audit_password_reveal);
        } else if (_id == 0x03000012) {
            res = getString(R.string.audit_note_creation);
        } else if (_id == 0x03000014) {
            res = getString(R.string.audit_note_deletion);
        } else if (_id == 0x03000013) {
            res = getString(R.string.audit_note_modification);
        }

        return res;
    }

    private void deleteAllEvents() {

        AlertDialog.Builder alert = new AlertDialog.Builder(s_audit_activity);
        alert.setTitle(getString(R.string.audit_delete_title));
        alert.setMessage(getString(R.string.audit_ask_delete));
        alert.setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Only synchronized events are purged, and the list object is replaced, so the
                // rebuild reads the new list through getListAuditEvents.
                auditEventsSaved.purgeEventList(MobileAuthContext.GetMobileAuthContext().GetUserID());
                appendAuditList();
                Toast.makeText(s_audit_activity, getString(R.string.audit_delete_complete), Toast.LENGTH_LONG).show();
            }
        });
        // A null listener means that choosing no just dismisses the dialog.
        alert.setNegativeButton(getString(R.string.alert_dialog_no), null);
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.manager, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_user_remove:
                // The user-remove entry of the manager menu clears the audit events here, after
                // the user confirms.
                deleteAllEvents();
                break;
            default:
                break;
        }

        // Items handled above still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Stores showing-activity value 1 in the shared context before leaving; up navigation also
        // passes through here.
        MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);

        super.onBackPressed();
    }
}
