package de.zenvotor.android.scmobilesdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The variants holder creates the ad request blob for bumper, opener and closer tags.
 *
 */
public class ScAdVariants {
    @Nullable private final String opener;
    @Nullable private final String closer;
    @Nullable private final String bumper;

    /**
     * Creates a new variant for the given tags. Each tag can be null and will be ignored when creating a new ad request.
     *
     * @param opener optional sxp tag or direct url to a vast file
     * @param closer optional sxp tag or direct url to a vast file
     * @param bumper optional sxp tag or direct url to a vast file
     */
    public ScAdVariants(@Nullable String opener, @Nullable String closer, @Nullable String bumper) {
        this.opener = opener;
        this.closer = closer;
        this.bumper = bumper;
    }

    /**
     * Creates a new ad request blob that is understandable by the ad player. The given main ad tag
     * will be appended as tag to the blob.
     * The returned blob looks similar to
     * <pre>
     *     {opener: { progressive: 'sxpTag' },
     *     closer: { progressive: 'sxpTag' },
     *     bumper: { progressive: 'sxpTag' },
     *     tag: 'ad tag'}
     * </pre>
     *
     * @param adUrl requires an ad tag ({@link ScAdView#setAdURL(String)})
     * @return a blob containing the assigned tags.
     */
    public String createRequestForUrl(@NonNull final String adUrl) {

        StringBuilder sb = new StringBuilder();
        sb.append("{");

        if((opener != null) && !opener.isEmpty()) {
            sb.append("opener: { progressive: '");
            sb.append(opener);
            sb.append("' },");
        }

        if((closer != null) && !closer.isEmpty()){
            sb.append("closer: { progressive: '");
            sb.append(closer);
            sb.append("' },");
        }

        if((bumper != null) && !bumper.isEmpty()){
            sb.append("bumper: { progressive: '");
            sb.append(bumper);
            sb.append("' },");
        }

        sb.append("tag: '");
        sb.append(ScAdView.appendRandomParameterToUrl(adUrl));
        sb.append("'}");
        return sb.toString();
    }
}
