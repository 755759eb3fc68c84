/*
 * Holds one suspension request: a repairing flag plus two PetitionSuspensionItem values, a group
 * reason and a reason, filled either all at once by the full constructor or one at a time through
 * the setters after the empty constructor.
 */
package com.draritra.toolboxchile.objects;

public class PetitionSuspensionRequest {

    /**
     * Stays false when the empty constructor is used and setRepairing is never called.
     */
    private boolean repairing;
    /**
     * Null until set; nothing here relates it to reason, and each of the two is set on its own.
     */
    private PetitionSuspensionItem groupReason;
    private PetitionSuspensionItem reason;

    public PetitionSuspensionRequest() {
    }

    public PetitionSuspensionRequest(boolean repairing, PetitionSuspensionItem groupReason, PetitionSuspensionItem reason) {
        this.repairing = repairing;
        this.groupReason = groupReason;
        this.reason = reason;
    }

    public boolean isRepairing() {
        return repairing;
    }

    public void setRepairing(boolean repairing) {
        this.repairing = repairing;
    }

    public PetitionSuspensionItem getGroupReason() {
        return groupReason;
    }

    public void setGroupReason(PetitionSuspensionItem groupReason) {
        this.groupReason = groupReason;
    }

    public PetitionSuspensionItem getReason() {
        return reason;
    }

    public void setReason(PetitionSuspensionItem reason) {
        this.reason = reason;
    }
}
