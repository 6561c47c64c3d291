/*
 * An interface with no methods.
 */
package util;

public interface TaskCallback {
}
