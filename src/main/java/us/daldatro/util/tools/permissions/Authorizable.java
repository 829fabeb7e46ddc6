/*
 * Permission checks scoped by project, and for some methods module, each answering with a boolean.
 */
package us.daldatro.util.tools.permissions;

public interface Authorizable {
    boolean allowed(String project, String actions);
    boolean addEntry(String projectName, String module, Entry dbObject);
    boolean editPermission(String projectName, String module, Entry dbObject);
    /**
     * Takes an Entry alongside the project and action string.
     */
    boolean allowedRelational(String projectName, String actions, Entry dbObject);
}
