/*
 * Provides a Firebase ObjectEncoder for Request values through one shared INSTANCE, made when the
 * class initializes. Initialization pairs tags 1, 2 and 3 with a single default encoding, each tag
 * in its own map. encode casts both arguments and then throws.
 */
package app.codec.writer;

import app.util.StringHelpers;
import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;

public final class PrimaryWriter implements com.google.firebase.encoders.ObjectEncoder {
  /**
   * Assigned in the static block before any tag is built, so it is ready once class initialization
   * ends.
   */
  public static final PrimaryWriter INSTANCE;

  // Builds the field descriptors for tags 1 to 3.
  static {
    Encoding encoding = Encoding.DEFAULT;
    INSTANCE = new PrimaryWriter();
    Annotation firstTag = new Tag(1, encoding);
    // Holds one entry keyed by the tag's annotation type, so a lookup by that type returns the
    // tag.
    HashMap firstTags = new HashMap<>();
    firstTags.put(firstTag.annotationType(), firstTag);
    if (firstTags == null) {
      Collections.emptyMap();
    } else {
      StringHelpers.copyUnmodifiableMap(firstTags);
    }
    Annotation secondTag = new Tag(2, encoding);
    HashMap secondTags = new HashMap<>();
    secondTags.put(secondTag.annotationType(), secondTag);
    if (secondTags == null) {
      Collections.emptyMap();
    } else {
      StringHelpers.copyUnmodifiableMap(secondTags);
    }
    Annotation thirdTag = new Tag(3, encoding);
    HashMap thirdTags = new HashMap<>();
    thirdTags.put(thirdTag.annotationType(), thirdTag);
    if (thirdTags == null) {
      Collections.emptyMap();
    } else {
      StringHelpers.copyUnmodifiableMap(thirdTags);
    }
  }

  @Override
  public final void encode(Object instance, Object context) {
    // A non-Request instance or a context of another type fails here with ClassCastException
    // before reaching the throw below.
    Request request = (Request) instance;
    com.google.firebase.encoders.ObjectEncoderContext encoderContext = (com.google.firebase.encoders.ObjectEncoderContext) context;
    // Writing is not supported by this encoder; every call fails.
    throw null;
  }
}
