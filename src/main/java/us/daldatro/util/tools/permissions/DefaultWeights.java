/*
 * Role constants carrying weights USER 0, ADMIN 1 and OWNER 100.
 */
package us.daldatro.util.tools.permissions;

public enum DefaultWeights {
    USER(0), ADMIN(1), OWNER(100);

    int weight;
    DefaultWeights(int weight)
    {
        this.weight = weight;
    }
}
