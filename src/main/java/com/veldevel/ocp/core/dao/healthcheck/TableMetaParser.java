/*
 * Loads the table metas for the health check from a YAML list on the class path. SnakeYAML turns
 * the file into plain lists and maps, and Jackson converts each list item into a TableMeta. The
 * map keeps the order of the file.
 */
package com.veldevel.ocp.core.dao.healthcheck;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads a class path YAML file that lists table metas, keyed by table name in the result.
 */
public final class TableMetaParser {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private TableMetaParser() {}

    public static Map<String, TableMeta> parse(String classpathLocation) throws IOException {
        Map<String, TableMeta> metas = new LinkedHashMap<>();
        try (InputStream in = new ClassPathResource(classpathLocation).getInputStream()) {
            // A file whose top level is not a list fails here with a ClassCastException.
            List<?> entries = new Yaml().load(in);
            // An empty file loads as null, which gives an empty map instead of failing in the
            // loop.
            if (entries == null) {
                return metas;
            }
            for (Object entry : entries) {
                TableMeta meta = OBJECT_MAPPER.convertValue(entry, TableMeta.class);
                // A later entry with the same table name replaces the earlier one but keeps its
                // place in the LinkedHashMap.
                metas.put(meta.getTableName(), meta);
            }
        }
        return metas;
    }
}
