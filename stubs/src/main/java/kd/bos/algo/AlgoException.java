/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the error the engine raises for a malformed expression, an unknown field or a misuse.
 */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
