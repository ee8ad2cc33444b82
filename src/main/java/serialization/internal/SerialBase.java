/*
 * Declares an empty abstract base class with no members, usable only as a supertype.
 */
package serialization.internal;

public abstract class SerialBase {
}
