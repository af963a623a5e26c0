package com.huai.gamesdk.tool;

import java.util.UUID;

/**
 * Stand-in for the game tool library's string helper: a fresh random name for a PNG file.
 */
public class GameStringTool {
    public static String getPngRandomStr() {
        return "IMG_" + UUID.randomUUID().toString().replace("-", "");
    }
}
