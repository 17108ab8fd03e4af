package unnamed;

/**
 * Optional add-on created by FeatureManager by class name and configured from an argument string.
 */
public interface Feature {
    /**
     * The argument's format belongs to each feature; SimpleButton takes "x,y,w,h".
     */
    void configure(String args);

    void onDestroy();
}
