// Stand-in for the object-mapping library's JSON mapper: hands on to Jackson (bean getters and setters).
package com.exalead.eco;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Writes objects as JSON and reads them back. The given streams are left open.
 */
public class ObjectMapper {

    @Nonnull
    private final com.fasterxml.jackson.databind.ObjectMapper mapper;

    /**
     * @param indent
     *            true to write indented JSON (files people read), false for compact JSON
     */
    public ObjectMapper(boolean indent) {
        this.mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        this.mapper.configure(SerializationFeature.INDENT_OUTPUT, indent);
        this.mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        this.mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
    }

    public String serialize(Object object) throws IOException {
        return this.mapper.writeValueAsString(Objects.requireNonNull(object, "object"));
    }

    public void serialize(OutputStream out, Object object) throws IOException {
        this.mapper.writeValue(Objects.requireNonNull(out, "out"), Objects.requireNonNull(object, "object"));
    }

    public <T> T deserialize(InputStream in, Class<T> type) throws IOException {
        return this.mapper.readValue(Objects.requireNonNull(in, "in"), Objects.requireNonNull(type, "type"));
    }
}
