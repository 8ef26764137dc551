package com.garvotor.app;

import org.json.JSONObject;

/** Classification of the phone's declared Vulkan version (PackageManager
 * FEATURE_VULKAN_HARDWARE_VERSION, packed 10/10/12 bits). The renderer needs
 * Vulkan 1.1, so the setup screens warn on anything below it. */
final class VulkanSupport {
    private VulkanSupport() {}

    /** True when the packed version is at least 1.1; a negative value means none declared. */
    static boolean atLeast11(int version) {
        if (version < 0) return false;
        // Example: 1.1.0 packs as (1<<22)|(1<<12) = 4198400, so major is 1 and minor is 1.
        int major = version >>> 22;
        // Any major above 1 passes whatever its minor is, so 2.0 counts as at least 1.1.
        return major > 1 || major == 1 && ((version >>> 12) & 0x3ff) >= 1;
    }

    static String declaredText(int version, int apiLevel) {
        if (version < 0) return "none declared (the renderer needs Vulkan 1.1)";
        // Prints major.minor.patch; level is omitted when apiLevel is negative.
        return (version >>> 22) + "." + ((version >>> 12) & 0x3ff) + "."
                + (version & 0xfff)
                + (apiLevel >= 0 ? ", level " + apiLevel : "")
                + (atLeast11(version) ? "" : " (the renderer needs 1.1)");
    }

    /** Describes the vk11 block: the device's own reported version and any
     * forced value. Silent when the block is absent. */
    static String profileText(JSONObject gpu) {
        JSONObject vk11 = gpu == null ? null : gpu.optJSONObject("vk11");
        if (vk11 == null) return "";
        // isNull is checked first because optString on a JSON null would return the text "null".
        String device = vk11.isNull("device_api_version")
                ? "" : vk11.optString("device_api_version", "");
        String forced = vk11.isNull("forced")
                ? "" : vk11.optString("forced", "");
        // Name both facts separately: the device's own value and a forced one.
        String detail = (device.isEmpty() ? "" : "the device reports Vulkan " + device)
                + (device.isEmpty() || forced.isEmpty() ? "" : "; ")
                + (forced.isEmpty() ? "" : "forced by " + forced);
        // The profile note is printed whenever a vk11 block exists, even when both values are
        // empty.
        return "; Vulkan 1.1 profile"
                + (detail.isEmpty() ? "" : " (" + detail + ")");
    }

    /** A warning line for the setup screens, or "" when the release can run. */
    static String setupNote(int version) {
        // A version at or above 1.1 yields an empty note, so callers can append it
        // unconditionally.
        if (atLeast11(version)) return "";
        String declared = version < 0
                ? "declares no Vulkan support"
                : "reports Vulkan " + shortText(version);
        return "\n\nNote: this phone's graphics driver " + declared
                + ". OpenSA2's renderer needs Vulkan 1.1 or later, so the"
                + " game will probably not start on this phone.";
    }

    static String shortText(int version) {
        if (version < 0) return "none";
        // The patch number is left out, e.g. 1.0.61 shows as "1.0".
        return (version >>> 22) + "." + ((version >>> 12) & 0x3ff);
    }
}
