/*
 * Defines a contract that exposes a non-null set of serial name strings.
 */
package serialization.internal;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SerialNameProvider {
   @NotNull
   Set<String> getSerialNames();
}
