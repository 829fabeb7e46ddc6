package us.daldatro.rprox;

/**
 * The parts of RProx that can be enabled and that each keep a log. Stored by name in
 * Configuration.enabledModules.
 */
public enum Modules {
    UI, PROXY, DNS
}
