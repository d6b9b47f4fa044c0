package com.veldevel.ocp.core.task.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * The values a task's subtasks read and write: single strings and string lists, each under its own
 * key. A copy made for one element of a split node also knows that element's index
 * ({@link #isParallel()}, {@link #getParallelIdx()}); the engine puts the split key under
 * {@link ContextKey#SUB_TASK_SPLITTER}.
 * <p>
 * Stored as JSON (its fields), in the metadb and in remote calls.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@EqualsAndHashCode
public class Context {

    private Map<String, String> stringMap = new HashMap<>();
    private Map<String, List<String>> listMap = new HashMap<>();
    /**
     * Null unless this is the context of one element of a split node.
     */
    private Integer parallelIdx;

    public Context() {
    }

    /**
     * A copy: own maps and lists, the same parallel index.
     */
    public Context(Context other) {
        stringMap.putAll(other.stringMap);
        other.listMap.forEach((k, v) -> listMap.put(k, v == null ? null : new ArrayList<>(v)));
        parallelIdx = other.parallelIdx;
    }

    public String get(String key) {
        return stringMap.get(key);
    }

    public String get(ContextKey key) {
        return get(key.getValue());
    }

    /**
     * In the copy of a split node, the element of {@code listKey} that belongs to it; otherwise the
     * single value of {@code key}. For example {@code get(SERVER_ID, SERVER_IDS)} serves a subtask
     * that runs once per server as well as one given a single server.
     */
    public String get(String key, String listKey) {
        if (isParallel() && listMap.get(listKey) != null) {
            return getParallelValue(listKey);
        }
        return get(key);
    }

    public String get(ContextKey key, ContextKey listKey) {
        return get(key.getValue(), listKey.getValue());
    }

    public Long getLong(String key) {
        String value = get(key);
        return value == null ? null : Long.valueOf(value.trim());
    }

    public Long getLong(ContextKey key) {
        return getLong(key.getValue());
    }

    /**
     * The list under the key, or null when there is none.
     */
    public List<String> getList(String key) {
        return listMap.get(key);
    }

    public List<String> getList(ContextKey key) {
        return getList(key.getValue());
    }

    public void put(String key, String value) {
        stringMap.put(key, value);
    }

    /**
     * Stores the value's string form (null stays null).
     */
    public void put(String key, Object value) {
        put(key, value == null ? null : String.valueOf(value));
    }

    public void put(ContextKey key, String value) {
        put(key.getValue(), value);
    }

    public void put(ContextKey key, Object value) {
        put(key.getValue(), value);
    }

    public void putList(String key, List<String> values) {
        listMap.put(key, values == null ? null : new ArrayList<>(values));
    }

    public void putList(ContextKey key, List<String> values) {
        putList(key.getValue(), values);
    }

    public void putLongList(String key, List<Long> values) {
        putList(key, values == null ? null : values.stream().map(String::valueOf).collect(Collectors.toList()));
    }

    public void putLongList(ContextKey key, List<Long> values) {
        putLongList(key.getValue(), values);
    }

    /**
     * Whether a single value is stored under the key; lists are asked with {@link #containsList}.
     */
    public boolean contains(String key) {
        return stringMap.containsKey(key);
    }

    public boolean contains(ContextKey key) {
        return contains(key.getValue());
    }

    public boolean containsList(String key) {
        return listMap.containsKey(key);
    }

    public boolean containsList(ContextKey key) {
        return containsList(key.getValue());
    }

    /**
     * Removes the single value and the list stored under the key.
     */
    public void remove(String key) {
        stringMap.remove(key);
        listMap.remove(key);
    }

    public void remove(ContextKey key) {
        remove(key.getValue());
    }

    public boolean isParallel() {
        return parallelIdx != null;
    }

    /**
     * The index of this copy's element in the split list; -1 when this is no split copy.
     */
    public int getParallelIdx() {
        return parallelIdx == null ? -1 : parallelIdx;
    }

    public void setParallelIdx(Integer parallelIdx) {
        this.parallelIdx = parallelIdx;
    }

    /**
     * This copy's element of the list under the key; null when this is no split copy or there is no
     * such list.
     */
    public String getParallelValue(String key) {
        List<String> list = listMap.get(key);
        if (!isParallel() || list == null) {
            return null;
        }
        return list.get(parallelIdx);
    }

    public Long getParallelLong(ContextKey key) {
        String value = getParallelValue(key.getValue());
        return value == null ? null : Long.valueOf(value.trim());
    }

    /**
     * Adds the other context's values under keys this one does not have; values already here stay.
     */
    public Context merge(Context other) {
        other.stringMap.forEach(stringMap::putIfAbsent);
        other.listMap.forEach((k, v) -> listMap.putIfAbsent(k, v == null ? null : new ArrayList<>(v)));
        return this;
    }

    /**
     * Adds all of the other context's values; where both have a key, the other's value wins.
     */
    public Context mergeWithOverrideLocalStrategy(Context other) {
        stringMap.putAll(other.stringMap);
        other.listMap.forEach((k, v) -> listMap.put(k, v == null ? null : new ArrayList<>(v)));
        return this;
    }

    /**
     * The single values, live (changes show in this context).
     */
    public Map<String, String> getStringMap() {
        return stringMap;
    }

    @Override
    public String toString() {
        return "Context{" + "stringMap=" + stringMap.keySet() + ", listMap=" + listMap.keySet()
                + (isParallel() ? ", parallelIdx=" + parallelIdx : "") + '}';
    }
}
