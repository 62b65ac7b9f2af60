/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * how long a cached DataSet stays findable (milliseconds; zero or less: until it is closed).
 */
package kd.bos.algo;

public class CacheHint {

    private long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    long timeout() {
        return timeout;
    }
}
