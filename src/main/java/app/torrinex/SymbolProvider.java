/*
 * Supplies a string-to-string map of symbols for the current architecture, which may be null.
 */
package app.torrinex;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface SymbolProvider {
   @Nullable
   Map<String, String> getSymbolsForCurrentArch();
}
