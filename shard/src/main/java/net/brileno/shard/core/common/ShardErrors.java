package net.brileno.shard.core.common;

/**
 * A set of useful error codes for redis shard management API
 */
public final class ShardErrors {

    /**
     * Generic code, used here for a blank merchant id.
     */
    public static final String SHARD_API_ERROR = "300000";

    public static final String NO_ALL_SHARD_INFO_FOUND = "300001";

    public static final String NO_SHARD_INFO_FOUND = "300002";

    public static final String NO_SHARD_INFO_FOUND_FOR_MERCHANT = "300003";

    public static final String FAILED_TO_ADD_MERCHANT_INTO_REDIS = "300004";

    private ShardErrors() {

    }
}
