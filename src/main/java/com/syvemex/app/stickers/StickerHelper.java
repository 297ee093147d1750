/*
 * Exposes a static update entry point; calling it changes no state.
 */
package com.syvemex.app.stickers;

public class StickerHelper {
    public static void update(String stickerPackId, String stickerPackAuthority) {
    }
}
