/*
 * Holds no members, and its private constructor blocks instantiation.
 */
package cc.welbetix.xpclock;

public final class AboutContentBackport {
    private AboutContentBackport() {
    }
}
