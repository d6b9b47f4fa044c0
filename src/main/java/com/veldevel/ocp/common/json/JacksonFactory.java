/*
 * Creates configured ObjectMapper instances, and each call returns a new mapper. The masking
 * variant puts one extra introspector rule in front of Jackson's default annotation handling.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import java.io.IOException;

/**
 * Builds the JSON mappers. Unknown properties are ignored on reading, java.time values are
 * written as ISO text.
 */
public final class JacksonFactory {

    /**
     * The same fixed text replaces every masked value whatever its type or length, so the output
     * shows nothing about the secret's size.
     */
    static final String MASK = "******";

    private JacksonFactory() {}

    public static ObjectMapper jsonMapper() {
        // The modules let Jackson handle java.time and Optional types. Turning off
        // FAIL_ON_EMPTY_BEANS writes a class with no properties as {} instead of throwing.
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(new Jdk8Module())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    /**
     * Same as {@link #jsonMapper()}, but a non-null value of a {@link MaskField} property is
     * written as "******".
     */
    static ObjectMapper maskingJsonMapper() {
        ObjectMapper mapper = jsonMapper();
        // The pair asks MaskFieldIntrospector first and falls back to the mapper's existing
        // introspector, so all other Jackson annotations keep working.
        mapper.setAnnotationIntrospector(
                AnnotationIntrospectorPair.pair(new MaskFieldIntrospector(), mapper.getSerializationConfig()
                        .getAnnotationIntrospector()));
        return mapper;
    }

    private static class MaskFieldIntrospector extends NopAnnotationIntrospector {
        private static final long serialVersionUID = 1L;

        @Override
        public Object findSerializer(Annotated a) {
            // Returning null lets the secondary introspector choose the serializer; only an
            // annotated field or method gets the masking one.
            return a.hasAnnotation(MaskField.class) ? new MaskSerializer() : null;
        }
    }

    private static class MaskSerializer extends JsonSerializer<Object> {
        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // The value itself is ignored, so a number, list or nested object is replaced by the
            // same JSON string.
            gen.writeString(MASK);
        }
    }
}
