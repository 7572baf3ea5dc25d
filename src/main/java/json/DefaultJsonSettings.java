package json;

import config.JsonOptions;

/**
 * Default JSON settings.
 *
 */
public final class DefaultJsonSettings extends JsonSettings {

    /**
     * Default JSON settings instance.
     */
    public static final DefaultJsonSettings INSTANCE = new DefaultJsonSettings();

    /*
     * JSON settings initializer.
     */
    static {
        // Static blocks run in textual order, so INSTANCE already exists here and gets default
        // options once, at class load.
        INSTANCE.options = new JsonOptions();
    }
}
