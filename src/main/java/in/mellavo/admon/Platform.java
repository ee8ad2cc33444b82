/*
 * Declares what a platform supplies: a dispatcher, a name and an initialize step.
 */
package in.mellavo.admon;

import kotlinx.coroutines.K_2;

import org.jetbrains.annotations.NotNull;

public interface Platform {
   @NotNull
   K_2 getCoroutineDispatcher();

   @NotNull
   String getPlatformName();

   void initialize();
}
