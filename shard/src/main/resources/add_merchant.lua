-- Adds the merchant ARGV[1] (a lowercased id) to the current shard, whose id is held by the key
-- current_shard, and answers with that shard's JSON as found in all_shards. The merchant's own key
-- then holds that JSON and all_merchants lists the merchant. With no current shard, or one that
-- all_shards lacks, nothing is written and the answer is nil.
local merchantId = ARGV[1]
local shardId = redis.call('GET', 'current_shard')
local allShards = redis.call('GET', 'all_shards')
if not shardId or not allShards then
    return nil
end

local shard
for _, candidate in ipairs(cjson.decode(allShards).shards or {}) do
    if candidate.shardId == shardId then
        shard = candidate
    end
end
if not shard then
    return nil
end

local shardJson = cjson.encode(shard)
redis.call('SET', merchantId, shardJson)

local allMerchants = redis.call('GET', 'all_merchants')
local merchants = allMerchants and cjson.decode(allMerchants).merchants or {}
local kept = {}
for _, merchant in ipairs(merchants) do
    if merchant.merchantId ~= merchantId then
        table.insert(kept, merchant)
    end
end
table.insert(kept, {merchantId = merchantId, shardId = shardId})
redis.call('SET', 'all_merchants', cjson.encode({merchants = kept}))

return shardJson
