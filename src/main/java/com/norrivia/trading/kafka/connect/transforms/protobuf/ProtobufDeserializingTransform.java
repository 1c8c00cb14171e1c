/*
 * Decodes Protobuf bytes in a Kafka Connect record's value and headers into Connect schema and
 * data, with one converter for the value and one for headers. configure builds each converter from
 * a class name, or leaves it null so that part passes through unchanged, so apply must run after
 * configure. apply rejects the record unless the value and every header are byte arrays, converts
 * the value, and copies the headers. It then drops the footprints headers from the copy, converts
 * each remaining header, and returns a new record keeping topic, partition, key and timestamp.
 */
package com.norrivia.trading.kafka.connect.transforms.protobuf;

import com.blueapron.connect.protobuf.ProtobufConverter;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.transforms.Transformation;

public class ProtobufDeserializingTransform<R extends ConnectRecord<R>> implements Transformation<R> {

    /**
     * Key the converter itself reads; setupConverter passes the class name under it.
     */
    private static final String CONVERTER_PROTO_CLASS_NAME_CONFIG = "protoClassName";

    private static final String FOOTPRINTS_KEY = "footprints";

    private static final String VALUE_PROTO_CLASS_NAME_CONFIG = "value.protoClassName";
    private static final String HEADER_PROTO_CLASS_NAME_CONFIG = "header.protoClassName";

    private ProtobufConverter valueConverter;
    private ProtobufConverter headerConverter;

    @Override
    public R apply(R record) {
        if (!(record.value() instanceof byte[])) {
            throw new DataException("Value is not byte array, instead: " + nullSafeClassName(record.value()));
        }
        // Every header is checked here, including footprints headers that are removed later, so a
        // non-byte footprints header still fails the record.
        for (Header header : record.headers()) {
            if (!(header.value() instanceof byte[])) {
                throw new DataException("Header " + header.key() + " is not byte array, instead: "
                        + nullSafeClassName(header.value()));
            }
        }
        // process value
        SchemaAndValue convertedValue = convertValue(record);
        // process header
        Headers headers = record.headers().duplicate();
        // remove footprints
        headers = headers.remove(FOOTPRINTS_KEY);
        // Runs on the duplicate, so the incoming record's headers stay unchanged; each header
        // keeps its key and gets the converted schema and value.
        headers.apply(header -> {
            SchemaAndValue converted = convertHeader(record.topic(), header);
            return header.with(converted.schema(), converted.value());
        });
        // finally make a new ConnectRecord
        return record.newRecord(record.topic(), record.kafkaPartition(), record.keySchema(), record.key(),
                convertedValue.schema(), convertedValue.value(), record.timestamp(), headers);
    }

    @Override
    public ConfigDef config() {
        return new ConfigDef()
                .define(VALUE_PROTO_CLASS_NAME_CONFIG, ConfigDef.Type.CLASS, null, ConfigDef.Importance.HIGH, "Proto class for deserialization")
                .define(HEADER_PROTO_CLASS_NAME_CONFIG, ConfigDef.Type.CLASS, null, ConfigDef.Importance.HIGH, "Proto class for deserialization");
    }

    @Override
    public void close() {
        // nothing
    }

    @Override
    public void configure(Map<String, ?> config) {
        // An absent or empty class name leaves the converter null, which makes that part pass
        // through.
        this.valueConverter = setupConverter((String) config.get(VALUE_PROTO_CLASS_NAME_CONFIG));
        this.headerConverter = setupConverter((String) config.get(HEADER_PROTO_CLASS_NAME_CONFIG));
    }

    private SchemaAndValue convertValue(R record) {
        if (valueConverter != null) {
            return valueConverter.toConnectData(record.topic(), (byte[]) record.value());
        } else {
            // pass through case (when no "value." proto class is configured)
            return new SchemaAndValue(record.valueSchema(), record.value());
        }
    }

    private SchemaAndValue convertHeader(String topic, Header header) {
        if (headerConverter != null) {
            // Every header is decoded with the same proto class and the record's topic, whatever
            // the header key.
            return headerConverter.toConnectData(topic, (byte[]) header.value());
        } else {
            // pass through case (when no "header." proto class is configured)
            return new SchemaAndValue(header.schema(), header.value());
        }
    }

    private ProtobufConverter setupConverter(String protoClassName) {
        // Returning null here is what selects the pass-through branch in convertValue and
        // convertHeader.
        if (protoClassName == null || protoClassName.length() == 0) {
            return null;
        }
        ProtobufConverter converter = new ProtobufConverter();
        // The false flag configures the converter for record values rather than keys.
        converter.configure(Collections.singletonMap(CONVERTER_PROTO_CLASS_NAME_CONFIG, protoClassName), false);
        return converter;
    }

    private static String nullSafeClassName(Object x) {
        // Only used to build error messages, so a null payload reports "null" instead of throwing
        // while describing the failure.
        return x == null ? "null" : x.getClass().getName();
    }
}
