package kd.bos.bill;

/**
 * Stand-in for the host platform: the status of a form.
 */
public enum OperationStatus {
    ADDNEW, EDIT
}
