package us.daldatro.rprox;

/**
 * How the proxy handles a request. PASSTHROUGH sends it to the target as it came.
 */
public enum Mode {
    PASSTHROUGH
}
