/*
 * Maps parameter names to short display names and back to list positions. getItemList builds,
 * once, the display list and the name-to-index map from the display engine's parameter names.
 * getParamIndex and getParamName read that map, so getItemList must run first.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MapUtilities {

    protected final DisplayEngine displayEngine;

    public MapUtilities(DisplayEngine displayEngine) {
        this.displayEngine = displayEngine;
    }
    private HashMap<String, Integer> nameIndexMap;
    private ObservableList<String> itemList;

    public ObservableList<String> getItemList() {
        // The list is built only on the first call; later calls return the same list even if the
        // engine's parameter names change.
        if (Objects.isNull(nameIndexMap)) {
            nameIndexMap = new HashMap<>();
            itemList = FXCollections.observableArrayList();
            final AtomicInteger index = new AtomicInteger(0);
            displayEngine.getParameterNames().stream()
                    .map(longName -> {
                        // Example: "a::b" becomes "b", and a name without "::" is only trimmed.
                        if (longName.contains("::")) {
                        return longName.split("::")[1].trim();
                        } return longName.split("::")[0].trim();        }
                    ).forEach(shortName -> {
                if (shortName.length() > 32) {
                //trim long names
                shortName = Utilities.shorten(shortName);
            }
                itemList.add(shortName);
                // The stored index always equals the name's position in itemList. A repeated short
                // name keeps the position of its last occurrence.
                if (!nameIndexMap.containsValue(index.get())) {
                    nameIndexMap.put(shortName, index.getAndIncrement());
                }
            });
        }
        return itemList;
    }

    public int getParamIndex(String name) {
        return nameIndexMap.get(name);
    }

    public String getParamName(int index) {
        return keys(nameIndexMap, index)
                .findFirst()
                .orElse(null);
    }

    /**
     * This does a linear scan over all entries; value must not be null, because equals is called
     * on it.
     */
    public <K, V> Stream<K> keys(Map<K, V> map, V value) {
        return map
                .entrySet()
                .stream()
                .filter(entry -> value.equals(entry.getValue()))
                .map(Map.Entry::getKey);
    }

}
