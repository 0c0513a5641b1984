package de.zenvotor.android.scmobilesdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The sequencing controller loads the ad tags of a sequence map when the given playback positions are reached.
 * Opener, bumper or closer tags can be added for each position by a variants supplier.
 *
 */
public class ScAdSequencingController {

    @NonNull final private ScheduledExecutorService executor;
    @Nullable private ScheduledFuture future;
    @NonNull private final ScAdView mobileSDKView;
    @NonNull private final Map<Long, String> sequenceMap;
    @Nullable private final ScAdVariantsSupplier variantsSupplier;
    @Nullable private final ScSequencePositionSupplier positionSupplier;
    private long seconds = 0;

    /**
     * Constructs a new sequencing controller. A link to the view and a map with sequence times and the relating ad
     * tags have to be given as parameters.
     *
     * @param mobileSDKView    the mobile sdk to be controlled by this sequencing controller
     * @param sequenceMap      each entry consists of the playback second inside the video and the relating ad tag
     * @param variantsSupplier this helper class supplies opener, closer and bumper tags at certain positions of the video player
     * @param positionSupplier this interface supplies the current position of the video player
     */
    public ScAdSequencingController(@NonNull final ScAdView mobileSDKView,
                             @NonNull final Map<Long, String> sequenceMap,
                             @Nullable ScAdVariantsSupplier variantsSupplier,
                             @Nullable ScSequencePositionSupplier positionSupplier) {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.mobileSDKView = mobileSDKView;
        this.sequenceMap = sequenceMap;
        this.variantsSupplier = variantsSupplier;
        this.positionSupplier = positionSupplier;
    }

    /**
     * Starts the controller which then checks the position in the video every second and triggers a time update.
     * Without a position supplier the seconds since the start are counted.
     *
     * @return this object for further startup routines
     */
    public ScAdSequencingController start() {
        future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (positionSupplier != null) {
                    timeUpdate(positionSupplier.supplyPosition());
                } else {
                    timeUpdate(seconds++);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
        return this;
    }

    /**
     * Stops the controller and by this any further sequencing activity. A stopped controller is not started again.
     */
    public void stop() {
        if (future != null) {
            future.cancel(true);
        }
        executor.shutdown();
    }

    /**
     * Loads the ad tag defined for the given position. Sequencing is only active if a
     * non-empty tag is defined for the given position.
     *
     * @param position the position in seconds of the current playback position
     */
    public void timeUpdate(final long position) {
        final String adUrl = sequenceMap.get(position);
        if (adUrl == null) return;
        if (adUrl.isEmpty()) return;
        mobileSDKView.post(new Runnable() {
            @Override
            public void run() {

                if (variantsSupplier != null) {
                    ScAdVariants variants = variantsSupplier.getVariantForSecond(position);
                    if (variants != null) {
                        mobileSDKView.setAdURL(variants.createRequestForUrl(adUrl));
                        return;
                    }
                }
                mobileSDKView.setAdURL(adUrl);
            }
        });
    }

}
