public interface KeyMaps {
    // Optional { rawKeyCode, mappedKeyCode } pairs; null disables remapping.
    int[] keyMap = null;
}
