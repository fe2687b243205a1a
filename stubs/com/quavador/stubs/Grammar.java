/*
 * Stand-in for the native engine libaiengine (which can't be had here): its grammar compiler.
 * Rules "$name = phrase | phrase ;" are compiled into a network file of "name<TAB>phrase" lines
 * that local recognition loads.
 */
package com.quavador.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Grammar {
    private static final String HEADER = "#network";

    private Grammar() {
    }

    /**
     * @return phrase to rule name; empty when the grammar has no rule
     */
    static Map<String, String> compile(String ebnf) {
        Map<String, String> network = new LinkedHashMap<>();
        if (ebnf == null) {
            return network;
        }
        for (String rule : ebnf.split(";")) {
            int equals = rule.indexOf('=');
            String name = equals < 0 ? "" : rule.substring(0, equals).trim();
            if (!name.startsWith("$") || name.length() < 2) {
                continue;
            }
            for (String phrase : rule.substring(equals + 1).split("\\|")) {
                if (!phrase.trim().isEmpty()) {
                    network.put(phrase.trim(), name.substring(1));
                }
            }
        }
        return network;
    }

    static void write(Map<String, String> network, File file) throws IOException {
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        for (Map.Entry<String, String> entry : network.entrySet()) {
            text.append(entry.getValue()).append('\t').append(entry.getKey()).append('\n');
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return phrase to rule name; empty when the file is not a network
     */
    static Map<String, String> read(File file) throws IOException {
        Map<String, String> network = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).equals(HEADER)) {
            return network;
        }
        for (String line : lines.subList(1, lines.size())) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                network.put(line.substring(tab + 1), line.substring(0, tab));
            }
        }
        return network;
    }
}
