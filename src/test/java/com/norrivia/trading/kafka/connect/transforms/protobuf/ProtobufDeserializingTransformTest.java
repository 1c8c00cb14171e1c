/*
 * Runs sink records through the protobuf-deserializing transform and checks what it gives back.
 * The shared apply helper configures a new transform and sends it one record. That record carries
 * a fixed topic, partition, key and timestamp, a header named h holding serialized bytes, and a
 * footprints header with a caller-chosen value. The tests look at how the value and headers are
 * decoded, what happens when no class name is given or non-byte input arrives, and how the
 * class-name setting is parsed.
 */
package com.norrivia.trading.kafka.connect.transforms.protobuf;

import static org.junit.Assert.*;

import com.google.protobuf.Field;
import com.google.protobuf.SourceContext;
import com.google.protobuf.StringValue;
import com.google.protobuf.Type;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.Test;

public class ProtobufDeserializingTransformTest {

    /**
     * The serialized StringValue "h" is used as the h header, as a raw pass-through value and as a
     * byte footprints header.
     */
    private static final byte[] H = StringValue.of("h").toByteArray();

    private static SinkRecord apply(Map<String, String> config, Object value, Object footprints) {
        ProtobufDeserializingTransform<SinkRecord> transform = new ProtobufDeserializingTransform<>();
        transform.configure(config);
        ConnectHeaders headers = new ConnectHeaders();
        // The footprints header gets a null schema, so a non-byte value such as a string reaches
        // the transform as it is.
        headers.addBytes("h", H).add("footprints", footprints, null);
        return transform.apply(new SinkRecord("t", 3, null, "k", null, value, 9, 42L, null, headers));
    }

    @Test
    public void valueBecomesStruct() {
        byte[] type = Type.newBuilder().addFields(Field.newBuilder().setKind(Field.Kind.TYPE_BOOL))
                .setSourceContext(SourceContext.newBuilder().setFileName("a")).build().toByteArray();
        SinkRecord out = apply(Map.of("value.protoClassName", "com.google.protobuf.Type"), type, H);
        Struct struct = (Struct) out.value();
        // The enum field comes back as its constant's name, and the nested message becomes a
        // Struct keyed by the proto field names in snake_case.
        assertEquals("TYPE_BOOL", ((Struct) struct.getArray("fields").get(0)).getString("kind"));
        assertEquals("a", struct.getStruct("source_context").getString("file_name"));
        // The record's value schema must be the same object as the struct's schema, not just an
        // equal one.
        assertSame(struct.schema(), out.valueSchema());
        assertEquals(List.of("t", 3, "k", 42L), List.of(out.topic(), out.kafkaPartition(), out.key(), out.timestamp()));
    }

    @Test
    public void headersBecomeStructsWithoutFootprints() {
        SinkRecord out = apply(Map.of("header.protoClassName", "com.google.protobuf.StringValue"), H, H);
        assertEquals("h", ((Struct) out.headers().lastWithName("h").value()).getString("value"));
        assertNull(out.headers().lastWithName("footprints"));
    }

    @Test
    public void bytesPassThroughWithoutClassName() {
        // An empty header class name and no value class name leave both the value and the h header
        // as the same array object.
        SinkRecord out = apply(Map.of("header.protoClassName", ""), H, H);
        assertSame(H, out.value());
        assertSame(H, out.headers().lastWithName("h").value());
    }

    @Test
    public void nonBytesAreRejected() {
        assertThrows(DataException.class, () -> apply(Map.of(), null, H));
        // With no class configured, a null value or a string footprints header still raises
        // DataException.
        assertThrows(DataException.class, () -> apply(Map.of(), H, "text"));
    }

    @Test
    public void configLoadsProtoClass() {
        ConfigDef config = new ProtobufDeserializingTransform<>().config();
        String name = "value.protoClassName";
        assertEquals(Type.class, config.parse(Map.of(name, Type.class.getName())).get(name));
        // A name that cannot be loaded as a class fails at parse time with ConfigException.
        assertThrows(ConfigException.class, () -> config.parse(Map.of(name, "a.B")));
    }
}
