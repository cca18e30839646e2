package net.brileno.shard.example;

import net.brileno.shard.api.jdbc.CakeDaoSupport;
import net.brileno.shard.bean.Shard;
import net.brileno.shard.core.ShardService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Finds the shard of each merchant named on the command line, adding it to the current shard when
 * it has none, and runs one query on that shard.
 */
public final class Example {

    private Example() {

    }

    public static void main(final String[] args) {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
            final ShardService shardService = context.getBean(ShardService.class);
            final CakeDaoSupport daoSupport = context.getBean(CakeDaoSupport.class);
            for (final String merchantId : args) {
                Shard shard = shardService.getMerchantShard(merchantId);
                if (shard == null) {
                    shard = shardService.addMerchantToCurrentShard(merchantId);
                }
                final String answer = daoSupport.getJdbcTemplate(merchantId)
                        .queryForObject("select current_user || '@' || current_database() || ', ' || now()", String.class);
                System.out.println(merchantId + " -> shard " + shard.getShardId() + ": " + answer);
            }
        }
    }
}
