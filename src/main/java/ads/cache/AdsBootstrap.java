package ads.cache;

public final class AdsBootstrap {
   /**
    * Repeat calls are harmless, since a class initializes at most once per class loader.
    */
   public static void init() {
      // Reading the instance forces the class to initialize.
      PayloadSerializer serializer = PayloadSerializer.INSTANCE;
   }
}
