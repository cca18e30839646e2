/*
 * Unchecked exception that carries a shard error code (see ShardErrors) and the key the failed
 * operation was working on, along with the message and an optional cause; toString appends both
 * fields to the standard RuntimeException text.
 */
package net.brileno.shard.core.common;

/**
 * To provide Application related exceptions/error codes
 */
public class ShardAPIException extends RuntimeException {

    private final String errorCode;
    /**
     * InMemoryShardService fills this with the merchant id, or with the all_shards key when the
     * full shard list is missing.
     */
    private final String shardKey;

    public ShardAPIException(String errorCode, String message, String shardKey) {
        super(message);
        this.errorCode = errorCode;
        this.shardKey = shardKey;
    }

    public ShardAPIException(String errorCode, String message, String shardKey, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.shardKey = shardKey;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getShardKey() {
        return shardKey;
    }

    @Override
    public String toString() {
        return "ShardAPIException{" +
                "errorCode='" + errorCode + '\'' +
                ", shardKey='" + shardKey + '\'' +
                "} " + super.toString();
    }
}
