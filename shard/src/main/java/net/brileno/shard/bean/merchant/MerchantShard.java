/*
 * Jackson bean pairing a merchant id with its shard id; unknown JSON properties are ignored on
 * read and null fields are left out on write. Each entry of the "merchants" array
 * JsonConverterTest expects has this shape.
 */
package net.brileno.shard.bean.merchant;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A merchant and the id of the shard it belongs to
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MerchantShard {

    private String merchantId;

    private String shardId;

    /**
     * Jackson needs the no-argument constructor to read one from JSON.
     */
    public MerchantShard() {
    }

    public MerchantShard(String merchantId, String shardId) {
        this.merchantId = merchantId;
        this.shardId = shardId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getShardId() {
        return shardId;
    }

    public void setShardId(String shardId) {
        this.shardId = shardId;
    }

    @Override
    public String toString() {
        return "MerchantShard{" +
                "merchantId='" + merchantId + '\'' +
                ", shardId='" + shardId + '\'' +
                '}';
    }
}
