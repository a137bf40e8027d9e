/*
 * Checks the "storage" module through synchronous calls on one page. Answers are strings: "true"
 * or "false" for writes, file content, a JSON array of file names, or an item value. Files and
 * key/value items are exercised in one sequence, then blank or missing names are shown to be
 * refused.
 */
package org.syvarel.hybridx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.syvarel.hybridx.Pages.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvarel.hybridx.HybridActivity;

/** Files and items of the storage module; its refusals. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void filesAndItems() {
        HybridActivity a = open("a.html", null, null);
        assertEquals("true", sync(a, "storage", "save", "{\"fileName\":\"n.txt\",\"content\":\"one\"}"));
        // append adds to the end of the saved content, so "one" followed by ",two" reads back as
        // "one,two".
        assertEquals("true", sync(a, "storage", "append", "{\"fileName\":\"n.txt\",\"content\":\",two\"}"));
        assertEquals("one,two", sync(a, "storage", "read", "{\"fileName\":\"n.txt\"}"));
        assertEquals("[\"n.txt\"]", sync(a, "storage", "files", null));
        assertEquals("true", sync(a, "storage", "remove", "{\"fileName\":\"n.txt\"}"));
        assertEquals("[]", sync(a, "storage", "files", null));
        // A removed file reads back as null, whereas a removed item reads back as "" (see getItem
        // below).
        assertNull(sync(a, "storage", "read", "{\"fileName\":\"n.txt\"}"));

        assertEquals("true", sync(a, "storage", "setItem", "{\"key\":\"k\",\"value\":\"v\"}"));
        assertEquals("v", sync(a, "storage", "getItem", "{\"key\":\"k\"}"));
        assertEquals("true", sync(a, "storage", "removeItem", "{\"key\":\"k\"}"));
        assertEquals("", sync(a, "storage", "getItem", "{\"key\":\"k\"}"));
    }

    @Test
    public void emptyKeysAndFileNamesAreRefused() {
        HybridActivity a = open("a.html", null, null);
        // A key of one space is refused just like a missing key, so blank keys count as empty.
        assertEquals("false", sync(a, "storage", "setItem", "{\"key\":\" \",\"value\":\"v\"}"));
        assertEquals("false", sync(a, "storage", "setItem", "{\"value\":\"v\"}"));
        assertEquals("", sync(a, "storage", "getItem", "{\"key\":\"\"}"));
        assertEquals("false", sync(a, "storage", "removeItem", "{}"));
        assertEquals("false", sync(a, "storage", "save", "{\"content\":\"c\"}"));
        // With no arguments at all, getItem answers null rather than the "" given for an empty
        // key.
        assertNull(sync(a, "storage", "getItem", null));
    }
}
