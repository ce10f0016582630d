/*
 * Stand-in for the Android Support Library's annotation of this name, which the reachable
 * registries do not serve. It only marks code; nothing reads it.
 */
package android.support.annotation;

public @interface WorkerThread {
}
