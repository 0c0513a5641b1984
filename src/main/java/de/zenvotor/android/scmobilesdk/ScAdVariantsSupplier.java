package de.zenvotor.android.scmobilesdk;

import android.support.annotation.Nullable;

/**
 * Supplies ad variants depending on the current video playback position
 *
 */
public interface ScAdVariantsSupplier {
    /**
     * For a given second inside the video this method returns the relating bumper, opener and closer tags.
     *
     * @param second the actual position inside the video
     * @return either valid variants or null
     */
    @Nullable ScAdVariants getVariantForSecond(long second);
}
