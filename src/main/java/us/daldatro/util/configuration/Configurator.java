/*
 * Exposes project, module and version strings and a Boolean-returning save.
 */
package us.daldatro.util.configuration;

public interface Configurator {
    public String getProject();
    public String getModule();
    public String getVersion();
    public Boolean save();
}
