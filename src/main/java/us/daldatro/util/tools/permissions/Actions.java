/*
 * Five action constants; Authorizable methods take actions as strings, not this enum.
 */
package us.daldatro.util.tools.permissions;

public enum Actions{
    ADD_ENTRY,EDIT_ENTRY, READ, WRITE, MODIFY,
}
