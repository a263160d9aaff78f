package net.dorrenex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class MiniJsonTest {

    @Test public void numbersStayExactAndCompareAsSent() {
        Map<String, Object> a = MiniJson.parseObject("{\"n\":10.50,\"l\":[1,{\"x\":null}],\"s\":\"\\u00e9\"}");
        assertEquals("{\"n\":10.50,\"l\":[1,{\"x\":null}],\"s\":\"\u00e9\"}", MiniJson.write(a));
        assertEquals(10.5, ((MiniJson.Num) a.get("n")).doubleValue(), 0);
        assertTrue(MiniJson.same(a, MiniJson.parseObject(" {\"s\":\"\u00e9\",\"l\":[1,{\"x\":null}],\"n\":10.50}")));
        assertFalse(MiniJson.same(a.get("n"), MiniJson.parseObject("{\"n\":10.5}").get("n")));
        assertFalse(MiniJson.same(null, a));
        for (String bad : new String[] {"[1]", "{\"a\":01}", "{\"a\":1,}", "{", "{\"a\":1} x"}) {
            try {
                MiniJson.parseObject(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
