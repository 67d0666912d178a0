/*
 * Authorizes an incoming Kafka request by its API key. A fixed table maps each covered ApiKeys
 * value to one strategy object, and the static entry point looks up the strategy for the request's
 * key and hands it the configured authorizations. For a covered key, an empty list is refused with
 * CLUSTER_AUTHORIZATION_FAILED. Otherwise the strategy decides, and it reports a denial by
 * throwing AclException. Keys with no table entry pass through without any check. The table and
 * its strategy instances are built once, when the class is initialized, and every call shares
 * them.
 */
package com.mineza.policy.kafka.acl.requests;

import com.google.common.annotations.VisibleForTesting;
import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.strategy.AddOffsetsToTxnAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AddPartitionsToTxnAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AllocateProducerIdsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AlterClientQuotasAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AlterConfigsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AlterPartitionAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AlterPartitionReassignmentsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AlterReplicaLogDirsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AlterUserScramCredentialsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.AuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ConsumerGroupDescribeAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ConsumerGroupHeartbeatAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ControlledShutdownAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.CreateAclsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.CreateDelegationTokenAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.CreatePartitionsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.CreateTopicsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DeleteAclsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DeleteGroupsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DeleteRecordsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DeleteTopicsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeAclsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeClientQuotasAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeClusterAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeConfigsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeDelegationTokenAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeGroupsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeLogDirsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeProducersAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeTopicPartitionsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeTransactionsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.DescribeUserScramCredentialsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ElectLeadersAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.EndTxnAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.EnvelopeAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ExpireDelegationTokenAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.FetchAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.FindCoordinatorAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.HeartbeatAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.IncrementalAlterConfigsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.InitProducerIdAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.JoinGroupAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.LeaderAndIsrAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.LeaveGroupAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ListClientMetricsResourcesAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ListGroupsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ListOffsetsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ListPartitionReassignmentsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ListTransactionsAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.MetadataAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.OffsetCommitAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.OffsetDeleteAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.OffsetFetchAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.OffsetForLeaderEpochAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ProduceAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ReadShareGroupStateAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.RenewDelegationTokenAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ShareAcknowledgeAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ShareFetchAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ShareGroupDescribeAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.ShareGroupHeartbeatAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.StopReplicaAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.SyncGroupAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.TxnOffsetCommitAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.UnregisterBrokerAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.UpdateFeaturesAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.UpdateMetadataAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.WriteShareGroupStateAuthorizeStrategy;
import com.mineza.policy.kafka.acl.requests.strategy.WriteTxnMarkersAuthorizeStrategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;

/**
 * Holds no instance state, because both members are static, so callers use
 * RequestAuthorizer.authorize and the REQUEST_STRATEGIES table directly rather than creating
 * objects. Supporting another request type means adding one entry to the table. Nothing else in
 * this class needs to change, since the lookup depends on the key alone.
 */
public class RequestAuthorizer {


  /**
   * Lookup table from Kafka API key to the strategy that authorizes requests of that kind.
   * Map.ofEntries returns an unmodifiable map, so entries cannot be added or replaced at run time.
   * It also rejects duplicate keys and null keys or values by throwing during class
   * initialization, which would leave the class unusable, so each key must appear exactly once.
   * Each strategy is created once here, and the same instance serves every request with that key
   * on whatever thread calls authorize, so any fields a strategy keeps are shared across calls.
   * The wildcard type parameters let strategies with different type arguments sit in one map.
   */
  @VisibleForTesting
  public static final Map<ApiKeys, AuthorizeStrategy<?, ?>> REQUEST_STRATEGIES = Map.ofEntries(Map.entry(ApiKeys.PRODUCE, new ProduceAuthorizeStrategy()), Map.entry(ApiKeys.FETCH, new FetchAuthorizeStrategy()),
          Map.entry(ApiKeys.ADD_PARTITIONS_TO_TXN, new AddPartitionsToTxnAuthorizeStrategy()),
          Map.entry(ApiKeys.OFFSET_COMMIT, new OffsetCommitAuthorizeStrategy()), Map.entry(ApiKeys.OFFSET_FOR_LEADER_EPOCH, new OffsetForLeaderEpochAuthorizeStrategy()),
          Map.entry(ApiKeys.CREATE_PARTITIONS, new CreatePartitionsAuthorizeStrategy()),
          Map.entry(ApiKeys.DELETE_RECORDS, new DeleteRecordsAuthorizeStrategy()),
          Map.entry(ApiKeys.DELETE_TOPICS, new DeleteTopicsAuthorizeStrategy()),
          Map.entry(ApiKeys.LIST_OFFSETS, new ListOffsetsAuthorizeStrategy()),
          Map.entry(ApiKeys.OFFSET_FETCH, new OffsetFetchAuthorizeStrategy()),
          Map.entry(ApiKeys.OFFSET_DELETE, new OffsetDeleteAuthorizeStrategy()),
          Map.entry(ApiKeys.TXN_OFFSET_COMMIT, new TxnOffsetCommitAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_PRODUCERS, new DescribeProducersAuthorizeStrategy()),
          Map.entry(ApiKeys.ALTER_CONFIGS, new AlterConfigsAuthorizeStrategy()),
          Map.entry(ApiKeys.CREATE_TOPICS, new CreateTopicsAuthorizeStrategy()),
          Map.entry(ApiKeys.CREATE_ACLS, new CreateAclsAuthorizeStrategy()),
          Map.entry(ApiKeys.DELETE_ACLS, new DeleteAclsAuthorizeStrategy()),
          Map.entry(ApiKeys.ALTER_REPLICA_LOG_DIRS, new AlterReplicaLogDirsAuthorizeStrategy()),
          Map.entry(ApiKeys.LEADER_AND_ISR, new LeaderAndIsrAuthorizeStrategy()),
          Map.entry(ApiKeys.STOP_REPLICA, new StopReplicaAuthorizeStrategy()),
          Map.entry(ApiKeys.UPDATE_METADATA, new UpdateMetadataAuthorizeStrategy()),
          Map.entry(ApiKeys.CONTROLLED_SHUTDOWN, new ControlledShutdownAuthorizeStrategy()),
          Map.entry(ApiKeys.WRITE_TXN_MARKERS, new WriteTxnMarkersAuthorizeStrategy()),
          Map.entry(ApiKeys.METADATA, new MetadataAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_ACLS, new DescribeAclsAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_LOG_DIRS, new DescribeLogDirsAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_CONFIGS, new DescribeConfigsAuthorizeStrategy()),
          Map.entry(ApiKeys.LIST_PARTITION_REASSIGNMENTS, new ListPartitionReassignmentsAuthorizeStrategy()),
          Map.entry(ApiKeys.LIST_CLIENT_METRICS_RESOURCES, new ListClientMetricsResourcesAuthorizeStrategy()),
          Map.entry(ApiKeys.INCREMENTAL_ALTER_CONFIGS, new IncrementalAlterConfigsAuthorizeStrategy()),
          Map.entry(ApiKeys.ENVELOPE, new EnvelopeAuthorizeStrategy()),
          Map.entry(ApiKeys.ELECT_LEADERS, new ElectLeadersAuthorizeStrategy()),
          Map.entry(ApiKeys.UPDATE_FEATURES, new UpdateFeaturesAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_USER_SCRAM_CREDENTIALS, new DescribeUserScramCredentialsAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_CLUSTER, new DescribeClusterAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_CLIENT_QUOTAS, new DescribeClientQuotasAuthorizeStrategy()),
          Map.entry(ApiKeys.ALTER_USER_SCRAM_CREDENTIALS, new AlterUserScramCredentialsAuthorizeStrategy()),
          Map.entry(ApiKeys.ALTER_PARTITION_REASSIGNMENTS, new AlterPartitionReassignmentsAuthorizeStrategy()),
          Map.entry(ApiKeys.ALTER_PARTITION, new AlterPartitionAuthorizeStrategy()),
          Map.entry(ApiKeys.ALTER_CLIENT_QUOTAS, new AlterClientQuotasAuthorizeStrategy()),
          Map.entry(ApiKeys.ALLOCATE_PRODUCER_IDS, new AllocateProducerIdsAuthorizeStrategy()),
          Map.entry(ApiKeys.UNREGISTER_BROKER, new UnregisterBrokerAuthorizeStrategy()),
          Map.entry(ApiKeys.LIST_GROUPS, new ListGroupsAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_GROUPS, new DescribeGroupsAuthorizeStrategy()),
          Map.entry(ApiKeys.DELETE_GROUPS, new DeleteGroupsAuthorizeStrategy()),
          Map.entry(ApiKeys.ADD_OFFSETS_TO_TXN, new AddOffsetsToTxnAuthorizeStrategy()),
          Map.entry(ApiKeys.HEARTBEAT, new HeartbeatAuthorizeStrategy()),
          Map.entry(ApiKeys.JOIN_GROUP, new JoinGroupAuthorizeStrategy()),
          Map.entry(ApiKeys.LEAVE_GROUP, new LeaveGroupAuthorizeStrategy()),
          Map.entry(ApiKeys.SYNC_GROUP, new SyncGroupAuthorizeStrategy()),
          Map.entry(ApiKeys.FIND_COORDINATOR, new FindCoordinatorAuthorizeStrategy()),
          Map.entry(ApiKeys.CONSUMER_GROUP_HEARTBEAT, new ConsumerGroupHeartbeatAuthorizeStrategy()),
          Map.entry(ApiKeys.CONSUMER_GROUP_DESCRIBE, new ConsumerGroupDescribeAuthorizeStrategy()),
          Map.entry(ApiKeys.END_TXN, new EndTxnAuthorizeStrategy()),
          Map.entry(ApiKeys.INIT_PRODUCER_ID, new InitProducerIdAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_TRANSACTIONS, new DescribeTransactionsAuthorizeStrategy()),
          Map.entry(ApiKeys.LIST_TRANSACTIONS, new ListTransactionsAuthorizeStrategy()),
          Map.entry(ApiKeys.CREATE_DELEGATION_TOKEN, new CreateDelegationTokenAuthorizeStrategy()),
          Map.entry(ApiKeys.EXPIRE_DELEGATION_TOKEN, new ExpireDelegationTokenAuthorizeStrategy()),
          Map.entry(ApiKeys.RENEW_DELEGATION_TOKEN, new RenewDelegationTokenAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_DELEGATION_TOKEN, new DescribeDelegationTokenAuthorizeStrategy()),
          Map.entry(ApiKeys.DESCRIBE_TOPIC_PARTITIONS, new DescribeTopicPartitionsAuthorizeStrategy()),
          Map.entry(ApiKeys.SHARE_GROUP_HEARTBEAT, new ShareGroupHeartbeatAuthorizeStrategy()), Map.entry(ApiKeys.SHARE_GROUP_DESCRIBE, new ShareGroupDescribeAuthorizeStrategy()),
          Map.entry(ApiKeys.SHARE_FETCH, new ShareFetchAuthorizeStrategy()), Map.entry(ApiKeys.SHARE_ACKNOWLEDGE, new ShareAcknowledgeAuthorizeStrategy()),
          Map.entry(ApiKeys.READ_SHARE_GROUP_STATE, new ReadShareGroupStateAuthorizeStrategy()),
          Map.entry(ApiKeys.WRITE_SHARE_GROUP_STATE, new WriteShareGroupStateAuthorizeStrategy()));

  /**
   * Checks the current request against the given authorizations and returns normally when it is
   * allowed. A denial surfaces only as AclException, either thrown here or passed up from the
   * chosen strategy. The method keeps no state between calls and does not modify the list itself.
   * When the API key has no strategy the list is never touched, so a null list is tolerated only
   * in that case. For a covered key, a null list throws NullPointerException at the isEmpty check.
   */
  public static void authorize(final KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {

    // Map.get returns null for a key with no entry, for example API_VERSIONS, and that null is
    // what lets such requests through unchecked below. The lookup depends only on the key, not on
    // the request's version or contents.
    AuthorizeStrategy<?, ?> strategy = REQUEST_STRATEGIES.get(ctx.apiKey());
    // A covered key with an empty authorization list is refused before its strategy runs, so no
    // strategy is reached from here with an empty list. Example: a PRODUCE request with
    // authorizations = [] fails at this check. An API_VERSIONS request with the same empty list
    // has a null strategy, so the && short-circuits and the method returns without throwing.
    if (strategy != null && authorizations.isEmpty()) {
      // The error code is the cluster-level one for every covered key, even when the request
      // concerns topics or groups, because it is chosen here before any strategy inspects the
      // request.
      throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
    }
    // Reaching this with a non-null strategy means the list is non-empty, since the empty case
    // already threw above. Any AclException from the strategy passes to the caller unchanged,
    // because nothing here catches it. If the strategy returns normally, the request is
    // authorized.
    if (strategy != null) {
      strategy.authorize(ctx, authorizations);
    }
  }

}
