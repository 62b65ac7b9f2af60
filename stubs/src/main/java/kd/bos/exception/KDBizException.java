// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
