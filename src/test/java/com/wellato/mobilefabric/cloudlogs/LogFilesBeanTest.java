/*
 * Pins down LogFilesBean's equality and sort order. Beans with the same instance ID and file name
 * are equal, with equal hash codes, whatever their dates. Sorting puts the latest comparison date
 * first.
 */
package com.wellato.mobilefabric.cloudlogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogFilesBeanTest {

    /**
     * Both dates come from one time: the Date used for comparison and its toString text for
     * display.
     */
    private static LogFilesBean bean(String instanceId, String fileName, long time) {
        LogFilesBean bean = new LogFilesBean();
        bean.setInstanceID(instanceId);
        bean.setFileName(fileName);
        bean.setFileDateForComparison(new Date(time));
        bean.setLastModified(new Date(time).toString());
        return bean;
    }

    @Test
    void sameInstanceAndFileAreEqualWhateverTheDates() {
        LogFilesBean first = bean("i-1", "app.log", 1000);
        assertEquals(first, bean("i-1", "app.log", 9000));
        assertEquals(first.hashCode(), bean("i-1", "app.log", 9000).hashCode());
        assertNotEquals(first, bean("i-1", "other.log", 1000));
        assertNotEquals(first, bean("i-2", "app.log", 1000));
        assertNotEquals(first, null);
        assertNotEquals(first, "app.log");
    }

    @Test
    void sortingPutsTheNewestFirst() {
        // Listed out of order. The times 3000, 2000 and 1000 must sort to newest, middle, old.
        List<LogFilesBean> logs = new ArrayList<>(List.of(bean("i-1", "old", 1000), bean("i-1", "newest", 3000),
                bean("i-1", "middle", 2000)));
        Collections.sort(logs);
        assertEquals(List.of("newest", "middle", "old"), logs.stream().map(LogFilesBean::getFileName).toList());
    }
}
