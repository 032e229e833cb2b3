package PellaRo.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the install's files.
 */
public class VimassFileManager {

    /**
     * @return the file's text (UTF-8), or "" where it can't be read
     */
    public static String readFileNormal(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            VimassData.showLog("readFileNormal " + path + ": " + e, true);
            return "";
        }
    }
}
