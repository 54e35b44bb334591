package com.lanmeno.crs.runtime.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DataEntriesMapTest {
    enum Key { A, B }

    @Test
    void packedFormIsSortedByNameThenByKeyWhateverTheOrderOfPuts() {
        DataEntriesMap<Key> map = new DataEntriesMap<>(Key.class);
        map.put("b.class", Key.B, "2");
        map.put("b.class", Key.A, "1");
        map.getEntry("a.class").put(Key.A, "0");
        assertEquals("a.class\tA=0\nb.class\tA=1\tB=2\n", map.pack().toExternalForm());
    }
}
