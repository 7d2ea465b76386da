/**
 * This class for photo properties.
 */
public final class Photo {

    public byte[] data;
    public String encoding;
}
