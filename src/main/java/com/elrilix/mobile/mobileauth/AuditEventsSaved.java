/*
 * Holds the current user's audit events in memory, loaded from storage through the ids kept under
 * "auditReferences". Construction loads them, addAuditEventToList reloads from storage before it
 * appends and saves, and purgeEventList deletes the stored synchronized events while keeping only
 * the unsynchronized ones.
 */
package com.elrilix.mobile.mobileauth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AuditEventsSaved {

    private Set<String> auditIdsList;
    private List<AuditEvent> mEventList = new ArrayList<AuditEvent>();

    public AuditEventsSaved() {

        initAuditEventsList();
    }

    private void initAuditEventsList() {

        IStorage storage = MobileAuthContext.GetMobileAuthContext().getStorage();

        // Null on the first load, since the id set is only assigned further down.
        if (this.auditIdsList != null) {
            this.auditIdsList.clear();
        }
        if (this.mEventList != null) {
            this.mEventList.clear();
        }

        this.auditIdsList = storage.getIdsList("auditReferences", MobileAuthContext.GetMobileAuthContext().GetUserID());
        Iterator<String> auditIt = this.auditIdsList.iterator();
        while (auditIt.hasNext()) {
            String auditId = auditIt.next();
            try {
                this.mEventList.add(new AuditEvent(MobileAuthContext.GetMobileAuthContext().GetUserID(), auditId, storage));
            } catch (BlobException e) {
                // An event that fails to load is printed and skipped, so the list can be shorter
                // than the id set.
                e.printStackTrace();
            } catch (GenericErrorException e) {
                e.printStackTrace();
            }
        }
    }

    public List<AuditEvent> getListAuditEvents() {
        return this.mEventList;
    }

    /**
     * Replaces only the reference; a list returned earlier by getListAuditEvents keeps its old
     * contents.
     */
    public void setListAuditEvents(List<AuditEvent> _EventList) {
        this.mEventList = _EventList;
    }

    public void addAuditEventToList(AuditEvent event) {

        // Reloading first discards in-memory changes that are not in storage; then the new event
        // is appended and saved for the current user.
        initAuditEventsList();

        mEventList.add(event);

        try {
            event.saveToFile(MobileAuthContext.GetMobileAuthContext().GetUserID(), MobileAuthContext.GetMobileAuthContext().getStorage());
        } catch (BlobException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list of the unsynchronized events while deleting the files of the synchronized
     * ones, then swaps it in; e.g. three events with one unsynchronized leave a one-element list.
     */
    public void purgeEventList(String _userId) {
        List<AuditEvent> editedAuditList = new ArrayList<AuditEvent>();
        Iterator<AuditEvent> auditIt = this.mEventList.iterator();
        while (auditIt.hasNext()) {
            AuditEvent event = auditIt.next();
            if (event.isSynchronized()) {
                MobileAuthContext.GetMobileAuthContext().getStorage().deleteFile("audit_", _userId, event.getAuditId());
            } else {
                editedAuditList.add(event);
            }
        }
        setListAuditEvents(editedAuditList);
    }
}
