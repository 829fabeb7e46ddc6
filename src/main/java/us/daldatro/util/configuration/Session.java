/*
 * Mutable holder of four public strings, each null until assigned.
 */
package us.daldatro.util.configuration;

public class Session {
    public String project;
    public String module;
    public String uid;
    public String key;

    public  Session()
    {

    }
}
