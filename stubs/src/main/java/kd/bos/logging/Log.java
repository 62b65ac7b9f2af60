/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.logging;

/**
 * Messages take {} placeholders; a last argument that is a Throwable and fills no placeholder is
 * logged as the cause.
 */
public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
