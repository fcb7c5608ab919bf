/*
 * Checks the shared toString style: a nested class prints as its simple name without a hash code,
 * and pretty reflows such output into indented lines and refuses unbalanced brackets.
 */
package org.evrinor.dalsavik.ttp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.junit.jupiter.api.Test;

class FlexibleToStringStyleTest {
    static class Inner {
        @Override
        public String toString() {
            return new ToStringBuilder(this, FlexibleToStringStyle.THS_TO_STRING_STYLE).append("a", 1).append("b", 2).toString();
        }
    }

    @Test
    void nestedClassGetsItsSimpleNameAndNoHashCode() {
        assertEquals("Inner[a=1, b=2]", new Inner().toString());
    }

    @Test
    void prettyIndentsNestingAndKeepsEmptyBrackets() {
        String outer = new ToStringBuilder(new Object(), FlexibleToStringStyle.THS_TO_STRING_STYLE)
                .append("inner", new Inner()).append("list", "[]").toString();
        // pretty puts each field on its own line, indented two spaces per nesting level, and
        // leaves an empty [] on one line instead of opening a block.
        assertEquals("Object[\n  inner=Inner[\n    a=1,\n    b=2\n  ],\n  list=[]\n]", FlexibleToStringStyle.pretty(outer, 2));
        assertThrows(IllegalArgumentException.class, () -> FlexibleToStringStyle.pretty("Inner[a=1]]", 2));
    }
}
