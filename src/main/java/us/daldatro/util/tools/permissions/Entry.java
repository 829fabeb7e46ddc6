/*
 * Named permission entry with a settable allow flag and a boxed Integer weight.
 */
package us.daldatro.util.tools.permissions;

public interface Entry {
    public String getName();
    public boolean getAllow();
    public void setAllow(boolean allow);
    public Integer getWeight();
}
