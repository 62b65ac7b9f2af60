// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.entity;

import java.util.Objects;

/** A display text; this stand-in keeps one language. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
