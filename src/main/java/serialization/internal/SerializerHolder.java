/*
 * Wraps one KSerializer, which may be null, in a package-private holder. The value is set once in
 * the constructor and exposed as a public final field.
 */
package serialization.internal;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.Nullable;

final class SerializerHolder {
   public final KSerializer serializer;

   public SerializerHolder(@Nullable KSerializer serializer) {
      this.serializer = serializer;
   }
}
