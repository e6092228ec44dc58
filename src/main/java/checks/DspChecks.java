package checks;

import java.util.Objects;

/**
 * Null guard used before a DynamicsProcessing band is changed.
 */
public class DspChecks {

    public static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }
}
