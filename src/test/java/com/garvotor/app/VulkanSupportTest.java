/*
 * Plain JUnit without Robolectric: checks the tests for version 1.1 and the texts built from
 * packed Vulkan version numbers. A value of -1 means that no Vulkan support is declared.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VulkanSupportTest {
    /**
     * Vulkan packs versions as major << 22 | minor << 12 | patch, so V10 | 61 is 1.0.61.
     */
    private static final int V10 = 1 << 22, V11 = 1 << 22 | 1 << 12, V20 = 2 << 22;

    @Test
    public void versionsBelow11AreWarnedAbout() {
        assertFalse(VulkanSupport.atLeast11(V10 | 61));
        assertTrue(VulkanSupport.atLeast11(V11));
        assertTrue(VulkanSupport.atLeast11(V20));
        // The negative value never counts as 1.1 or above.
        assertFalse(VulkanSupport.atLeast11(-1));

        assertEquals("none declared (the renderer needs Vulkan 1.1)", VulkanSupport.declaredText(-1, 1));
        assertEquals("1.1.3, level 2", VulkanSupport.declaredText(V11 | 3, 2));
        assertEquals("1.0.61 (the renderer needs 1.1)", VulkanSupport.declaredText(V10 | 61, -1));
        // The short form drops the patch number.
        assertEquals("1.0", VulkanSupport.shortText(V10 | 61));
        assertEquals("none", VulkanSupport.shortText(-1));

        // A driver at 1.1 or above gets no note, so the empty string adds nothing to the setup
        // text.
        assertEquals("", VulkanSupport.setupNote(V20));
        assertTrue(VulkanSupport.setupNote(V10 | 61)
                .startsWith("\n\nNote: this phone's graphics driver reports Vulkan 1.0. "));
        assertTrue(VulkanSupport.setupNote(-1)
                .startsWith("\n\nNote: this phone's graphics driver declares no Vulkan support. "));
    }
}
