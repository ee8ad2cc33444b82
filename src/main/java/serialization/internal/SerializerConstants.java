/*
 * Provides one shared zero-length KSerializer array, reusable wherever an empty array is needed.
 */
package serialization.internal;

import kotlinx.serialization.KSerializer;

public abstract class SerializerConstants {
   public static final KSerializer[] EMPTY_SERIALIZERS = new KSerializer[0];
}
