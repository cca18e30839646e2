/*
 * Checks that JsonConverter reads and writes the shard and merchant beans without losing fields,
 * and that bad input yields null.
 */
package net.brileno.shard.core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.brileno.shard.bean.Shard;
import net.brileno.shard.bean.Shards;
import net.brileno.shard.bean.merchant.MerchantShards;

import org.junit.jupiter.api.Test;

class JsonConverterTest {

    @Test
    void shardsAndMerchantsRoundTrip() {
        // The master's port is a JSON number and the slave's a string; both come back as text,
        // e.g. "5433".
        final Shards shards = JsonConverter.getObjectFromJson("{\"numberOfShards\":1,\"shards\":[{\"shardId\":\"1\",\"cdaUrl\":\"cda\","
                + "\"servers\":[{\"name\":\"master\",\"domain\":\"db1\",\"port\":5432},{\"name\":\"slave\",\"domain\":\"db2\",\"port\":\"5433\"}]}]}", Shards.class);
        final Shards again = JsonConverter.getObjectFromJson(JsonConverter.getJsonString(shards), Shards.class);
        assertEquals(1, again.getNumberOfShards());
        final Shard shard = JsonConverter.getObjectFromJson(JsonConverter.getJsonString(again.getShard("1")), Shard.class);
        assertEquals("cda", shard.getCdaUrl());
        assertEquals("db1", shard.getServer("master").getDomain());
        assertEquals("5433", shard.getServer("slave").getPort());

        final MerchantShards merchants = new MerchantShards();
        merchants.put("m1", "1");
        final String json = JsonConverter.getJsonString(merchants);
        // The exact string pins the output format: a "merchants" array of merchantId/shardId
        // objects.
        assertEquals("{\"merchants\":[{\"merchantId\":\"m1\",\"shardId\":\"1\"}]}", json);
        assertEquals("1", JsonConverter.getObjectFromJson(json, MerchantShards.class).getShardId("m1"));
    }

    @Test
    void malformedJsonGivesNull() {
        // Truncated JSON gives null rather than an exception, so callers must check for null.
        assertNull(JsonConverter.getObjectFromJson("{\"shards\":[", Shards.class));
    }
}
