/*
 * Android implementation of Platform. Its name is the fixed string "Android" and initialize does
 * nothing. Both dispatcher getters return the one value taken from d0_2.getIO() when the object is
 * constructed.
 */
package in.mellavo.admon;

import kotlinx.coroutines.K_2;
import kotlinx.coroutines.d0_2;

import org.jetbrains.annotations.NotNull;

public final class AndroidPlatform implements Platform {
   @NotNull
   private final K_2 dispatcher;

   @Override
   @NotNull
   public K_2 getCoroutineDispatcher() {
      return this.dispatcher;
   }

   @NotNull
   public final K_2 getDispatcher() {
      return this.dispatcher;
   }

   @Override
   @NotNull
   public String getPlatformName() {
      return "Android";
   }

   @Override
   public void initialize() {
   }

   public AndroidPlatform() {
      this.dispatcher = d0_2.getIO();
   }
}
