package app.codec.writer;

import java.lang.annotation.Annotation;

/**
 * A protobuf field tag with its integer encoding, kept as an annotation value so that a field
 * descriptor can hold it keyed by its annotation type.
 */
public final class Tag implements Annotation {
    public final int tag;
    public final Encoding encoding;

    public Tag(int tag, Encoding encoding) {
        this.tag = tag;
        this.encoding = encoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Tag.class;
    }
}
