package de.zenvotor.android.scmobilesdk;

/**
 * Supplies the current playback position of the app's video to the {@link ScAdSequencingController}.
 */
public interface ScSequencePositionSupplier {
    /**
     * @return the current position inside the video in seconds
     */
    long supplyPosition();
}
