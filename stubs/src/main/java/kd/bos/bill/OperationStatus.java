// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, VIEW
}
