// Stand-in replacement for part of the TakePhoto library: one taken image.
package org.devio.takephoto.model;

public class TImage {
    private final String originalPath;
    // Null when compression is off.
    private final String compressPath;

    private TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    public static TImage of(String originalPath, String compressPath) {
        return new TImage(originalPath, compressPath);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
