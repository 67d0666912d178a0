/*
 * Checks the Kafka ACL policy one request at a time using real Kafka message classes: each message
 * is serialized at a chosen version and parsed back as the gateway would receive it. An allowed
 * request is forwarded, possibly with denied topics or resources removed, and the later respond
 * call adds authorization errors for whatever was removed to the broker's answer. A denied request
 * is refused with a KafkaContext.Interrupted that carries the error and a response built by the
 * policy. One KafkaConnection per test is shared by every forward, so fetch session topics and the
 * topic id registry carry over between requests.
 */
package com.mineza.policy.kafka.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.KafkaAclPolicyConfiguration;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.Resource;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.requests.strategy.MetadataAuthorizeStrategy;
import com.mineza.stubs.kafka.KafkaConnection;
import com.mineza.stubs.kafka.KafkaContext;

import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.AlterConfigsRequestData;
import org.apache.kafka.common.message.AlterConfigsResponseData;
import org.apache.kafka.common.message.ApiVersionsRequestData;
import org.apache.kafka.common.message.CreateAclsRequestData;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsResponseData;
import org.apache.kafka.common.message.DescribeConfigsRequestData;
import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.message.DescribeProducersRequestData;
import org.apache.kafka.common.message.DescribeProducersResponseData;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.IncrementalAlterConfigsRequestData;
import org.apache.kafka.common.message.InitProducerIdRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.message.ShareGroupHeartbeatRequestData;
import org.apache.kafka.common.message.ShareGroupHeartbeatResponseData;
import org.apache.kafka.common.message.UnregisterBrokerRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.ShareGroupHeartbeatResponse;
import org.apache.kafka.common.utils.Utils;
import org.junit.jupiter.api.Test;

class KafkaAclPolicyTest {
    /**
     * Every context in a test gets this connection; a test that needs a connection with no history
     * builds its own.
     */
    private final KafkaConnection connection = new KafkaConnection();

    static Resource resource(ResourcePatternType type, String pattern, Operation... operations) {
        return Resource.builder().resourcePatternType(type).resourcePattern(pattern).operations(List.of(operations)).build();
    }

    /**
     * With no resources the configuration keeps an empty authorization list, which the last test
     * uses to show what is refused when nothing is granted.
     */
    static KafkaAclPolicy policy(Resource... resources) {
        KafkaAclPolicyConfiguration configuration = new KafkaAclPolicyConfiguration();
        if (resources.length > 0) {
            configuration.getAuthorizations().add(Authorization.builder().resources(List.of(resources)).build());
        }
        return new KafkaAclPolicy(configuration);
    }

    /**
     * Grants write and read on topics matching orders-*: orders-1 and orders-2 pass and payments
     * is denied throughout.
     */
    private static final KafkaAclPolicy ORDERS = policy(resource(ResourcePatternType.EXPRESSION, "orders-*", Operation.TOPIC_WRITE, Operation.TOPIC_READ));

    /**
     * A request as the gateway gets it off the wire: fetches at version 12, which names topics,
     * the others at their latest version.
     */
    static short version(ApiMessage data) {
        return data.apiKey() == ApiKeys.FETCH.id ? 12 : ApiKeys.forId(data.apiKey()).latestVersion();
    }

    static AbstractRequest request(ApiMessage data) {
        return request(data, version(data));
    }

    static AbstractRequest request(ApiMessage data, short version) {
        // Round-trips through bytes, so fields the version does not carry are dropped; at fetch
        // version 13 topics travel by id and the parsed name is empty, which the topic id test
        // depends on.
        return AbstractRequest.parseRequest(ApiKeys.forId(data.apiKey()), version, MessageUtil.toByteBuffer(data, version)).request;
    }

    static AbstractResponse response(ApiMessage data) {
        return response(data, version(data));
    }

    static AbstractResponse response(ApiMessage data, short version) {
        // A fetch answer must be built at the same version as its request, which is why the topic
        // id test passes 13 here as well.
        return AbstractResponse.parseResponse(ApiKeys.forId(data.apiKey()), MessageUtil.toByteBuffer(data, version), version);
    }

    private KafkaContext forward(KafkaAclPolicy policy, ApiMessage data) {
        return forward(policy, request(data));
    }

    private KafkaContext forward(KafkaAclPolicy policy, AbstractRequest request) {
        KafkaContext ctx = new KafkaContext(connection, null, request);
        policy.onRequest(ctx).blockingAwait();
        return ctx;
    }

    private KafkaContext.Interrupted refuse(KafkaAclPolicy policy, ApiMessage data) {
        // Returns the interruption so tests can read both the error and the response the policy
        // built in place of the broker's.
        return assertThrows(KafkaContext.Interrupted.class, () -> forward(policy, data));
    }

    private static ProduceRequestData produce(String transactionalId, MemoryRecords records, String... topics) {
        // acks -1 and a timeout make a complete request; a null transactional id makes an ordinary
        // produce, and each topic gets partition 0 with the same records.
        ProduceRequestData data = new ProduceRequestData().setAcks((short) -1).setTimeoutMs(1000).setTransactionalId(transactionalId);
        for (String topic : topics) {
            data.topicData().add(new ProduceRequestData.TopicProduceData().setName(topic)
                .setPartitionData(List.of(new ProduceRequestData.PartitionProduceData().setIndex(0).setRecords(records))));
        }
        return data;
    }

    private static FetchRequestData fetch(int sessionId, String... topics) {
        // Session id 0 with epoch 0 is a full fetch that opens a session; any other id is sent
        // with epoch 1 as an incremental fetch on an existing session.
        FetchRequestData data = new FetchRequestData().setSessionId(sessionId).setSessionEpoch(sessionId == 0 ? 0 : 1);
        for (String topic : topics) {
            data.topics().add(new FetchRequestData.FetchTopic().setTopic(topic)
                .setPartitions(List.of(new FetchRequestData.FetchPartition().setPartition(0))));
        }
        return data;
    }

    private static FetchResponseData fetched(String... topics) {
        // Session 7 is the id the incremental fetches in these tests send.
        FetchResponseData data = new FetchResponseData().setSessionId(7);
        for (String topic : topics) {
            data.responses().add(new FetchResponseData.FetchableTopicResponse().setTopic(topic)
                .setPartitions(List.of(new FetchResponseData.PartitionData().setPartitionIndex(0))));
        }
        return data;
    }

    @Test
    void produceStripsDeniedTopicsAndAnswersThemWithAnAuthorizationError() {
        MemoryRecords records = MemoryRecords.withRecords(Compression.NONE, new SimpleRecord("v".getBytes()));
        // orders-1 matches orders-*, payments does not, so the request is forwarded with payments
        // removed.
        KafkaContext ctx = forward(ORDERS, produce(null, records, "orders-1", "payments"));
        ProduceResponseData answer = new ProduceResponseData();
        answer.responses().add(new ProduceResponseData.TopicProduceResponse().setName("orders-1"));
        // The broker answers only for orders-1; respond adds a payments entry whose partition is
        // marked TOPIC_AUTHORIZATION_FAILED.
        ctx.respond(response(answer)).blockingAwait();

        ProduceRequestData forwarded = ctx.request().<AbstractRequest>delegate().data() instanceof ProduceRequestData d ? d : null;
        assertEquals(List.of("orders-1"), forwarded.topicData().stream().map(ProduceRequestData.TopicProduceData::name).toList());
        assertTrue(ctx.request().changed());
        ProduceResponseData.TopicProduceResponse payments = ctx.response().<AbstractResponse>delegate().data() instanceof ProduceResponseData r ? r.responses().find("payments") : null;
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), payments.partitionResponses().getFirst().errorCode());
        // When every topic is denied nothing is left to forward, so the request is refused
        // outright.
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED, refuse(ORDERS, produce(null, records, "payments")).errors());
        MemoryRecords transactional = MemoryRecords.withTransactionalRecords(Compression.NONE, 1L, (short) 0, 0, new SimpleRecord("v".getBytes()));
        // The topic is allowed, but the records are transactional and ORDERS grants no
        // transactional id write, so the refusal names the transactional id instead of the topic.
        assertEquals(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, refuse(ORDERS, produce("tx-1", transactional, "orders-1")).errors());
    }

    @Test
    void fetchChecksIncrementalRequestsAgainstTheSession() {
        // Full fetch: payments is removed before forwarding and orders-1 becomes the session's
        // topic.
        KafkaContext opening = forward(ORDERS, fetch(0, "orders-1", "payments"));
        opening.respond(response(fetched("orders-1"))).blockingAwait();
        FetchResponseData answered = (FetchResponseData) opening.response().<AbstractResponse>delegate().data();
        // An incremental fetch on session 7 adding an allowed topic, which joins the session list.
        KafkaContext incremental = forward(ORDERS, fetch(7, "orders-2"));

        assertEquals(List.of("orders-1"), ((FetchRequestData) opening.request().<AbstractRequest>delegate().data()).topics().stream().map(FetchRequestData.FetchTopic::topic).toList());
        // Index 1 is the payments entry that respond appended after the broker's own orders-1
        // entry.
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), answered.responses().get(1).partitions().getFirst().errorCode());
        assertEquals(List.of("orders-1", "orders-2"), sessionTopics());
        assertEquals(1, ((FetchRequestData) incremental.request().<AbstractRequest>delegate().data()).topics().size());
        // A denied topic in an incremental fetch is removed, leaving an empty topic list rather
        // than a refusal.
        KafkaContext stripped = forward(ORDERS, fetch(7, "payments"));
        assertTrue(((FetchRequestData) stripped.request().<AbstractRequest>delegate().data()).topics().isEmpty());
        FetchRequestData otherPartition = fetch(7, "payments");
        // Naming partition 1 instead of 0 does not get payments through; it is still removed.
        otherPartition.topics().getFirst().partitions().getFirst().setPartition(1);
        assertTrue(((FetchRequestData) forward(ORDERS, otherPartition).request().<AbstractRequest>delegate().data()).topics().isEmpty());
    }

    @Test
    void fetchSessionsForgetTopicsAndMustBeKnown() {
        // No respond here: the session topics are recorded from the request alone.
        forward(ORDERS, fetch(0, "orders-1", "orders-2"));
        FetchRequestData forgetting = fetch(7);
        // A forgotten topic leaves the session, so only orders-1 remains.
        forgetting.forgottenTopicsData().add(new FetchRequestData.ForgottenTopic().setTopic("orders-2").setPartitions(List.of(0)));
        forward(ORDERS, forgetting);

        assertEquals(List.of("orders-1"), sessionTopics());
        // A new connection holds no session, so an incremental fetch on it is refused with
        // FETCH_SESSION_ID_NOT_FOUND.
        KafkaContext unknown = new KafkaContext(new KafkaConnection(), null, request(fetch(7, "orders-1")));
        KafkaContext.Interrupted refused = assertThrows(KafkaContext.Interrupted.class, () -> ORDERS.onRequest(unknown).blockingAwait());
        assertEquals(Errors.FETCH_SESSION_ID_NOT_FOUND, refused.errors());
    }

    @Test
    void fetchSessionsByTopicIdNeverMatchEmptyNames() {
        Uuid orders = Uuid.randomUuid();
        Uuid secret = Uuid.randomUuid();
        // Topic ids are resolved to names through the connection's registry, and ORDERS allows
        // only the one registered as orders-1.
        connection.topicIdentityRegistry().register(orders, "orders-1");
        connection.topicIdentityRegistry().register(secret, "secret");
        // The name is empty because version 13 sends topics by id.
        FetchRequestData opening = fetch(0, "");
        opening.topics().getFirst().setTopicId(orders);
        forward(ORDERS, request(opening, (short) 13)).respond(response(new FetchResponseData().setSessionId(7), (short) 13)).blockingAwait();
        FetchRequestData adding = fetch(7, "");
        adding.topics().getFirst().setTopicId(secret);

        // Both topics carry the same empty name, so only the id tells them apart; secret is
        // expected to be removed and answered with its id and TOPIC_AUTHORIZATION_FAILED.
        KafkaContext incremental = forward(ORDERS, request(adding, (short) 13));
        incremental.respond(response(new FetchResponseData().setSessionId(7), (short) 13)).blockingAwait();

        assertTrue(((FetchRequestData) incremental.request().<AbstractRequest>delegate().data()).topics().isEmpty());
        FetchResponseData.FetchableTopicResponse denied = ((FetchResponseData) incremental.response().<AbstractResponse>delegate().data()).responses().getFirst();
        assertEquals(List.of(secret, Errors.TOPIC_AUTHORIZATION_FAILED.code()), List.of(denied.topicId(), denied.partitions().getFirst().errorCode()));
    }

    private List<String> sessionTopics() {
        // Reads the topic list the policy keeps on the connection for the fetch session.
        List<FetchRequestData.FetchTopic> topics = connection.getInternalAttribute("internal_acl_kafka_fetch_session_id");
        return topics.stream().map(FetchRequestData.FetchTopic::topic).toList();
    }

    @Test
    void metadataFiltersTopicsRewritesOperationsAndRefusesWithTheBrokerList() {
        // A null topic list asks for every topic, and the flag asks for each topic's authorized
        // operations.
        KafkaContext ctx = forward(ORDERS, new MetadataRequestData().setTopics(null).setIncludeTopicAuthorizedOperations(true));
        MetadataResponseData answer = new MetadataResponseData();
        answer.topics().add(new MetadataResponseData.MetadataResponseTopic().setName("orders-1"));
        answer.topics().add(new MetadataResponseData.MetadataResponseTopic().setName("payments"));
        ctx.respond(response(answer)).blockingAwait();

        MetadataResponseData filtered = ctx.response().<MetadataResponse>delegate().data();
        assertEquals(1, filtered.topics().size());
        // ORDERS grants only read and write, yet DESCRIBE is reported too; Utils.to32BitField sets
        // bit n for each operation code n.
        assertEquals(Utils.to32BitField(java.util.Set.of(AclOperation.READ.code(), AclOperation.WRITE.code(), AclOperation.DESCRIBE.code())),
            filtered.topics().find("orders-1").topicAuthorizedOperations());

        // Host, port and broker id on the connection are what a refused metadata response reports
        // as its single broker.
        connection.setInternalAttribute(MetadataAuthorizeStrategy.ATTR_KAFKA_HOST, "localhost");
        connection.setInternalAttribute(MetadataAuthorizeStrategy.ATTR_KAFKA_PORT, 9092);
        connection.setInternalAttribute(MetadataAuthorizeStrategy.ATTR_KAFKA_BROKER_ID, 3);
        MetadataRequestData denied = new MetadataRequestData().setTopics(List.of(new MetadataRequestData.MetadataRequestTopic().setName("payments")));
        // Only payments is asked for and it is denied, so the whole request is refused with a
        // response the policy builds.
        MetadataResponseData refusal = (MetadataResponseData) refuse(ORDERS, denied).response().data();
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), refusal.topics().find("payments").errorCode());
        assertEquals(List.of("localhost:9092:3"), refusal.brokers().stream().map(b -> b.host() + ":" + b.port() + ":" + b.nodeId()).toList());
    }

    @Test
    void consumerGroupsNeedGroupRead() {
        // LITERAL matches the group id exactly, so app joins and other is refused.
        KafkaAclPolicy policy = policy(resource(ResourcePatternType.LITERAL, "app", Operation.GROUP_READ));

        forward(policy, new JoinGroupRequestData().setGroupId("app").setProtocolType("consumer"));
        assertEquals(Errors.GROUP_AUTHORIZATION_FAILED, refuse(policy, new JoinGroupRequestData().setGroupId("other").setProtocolType("consumer")).errors());
    }

    @Test
    void transactionsNeedTransactionalIdWrite() {
        // PREFIXED matches ids that start with tx-, so tx-1 passes and other is refused.
        KafkaAclPolicy policy = policy(resource(ResourcePatternType.PREFIXED, "tx-", Operation.TRANSACTIONAL_ID_WRITE));

        forward(policy, new InitProducerIdRequestData().setTransactionalId("tx-1"));
        assertEquals(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, refuse(policy, new InitProducerIdRequestData().setTransactionalId("other")).errors());
    }

    @Test
    void topicCreationIsCheckedPerTopic() {
        KafkaAclPolicy policy = policy(resource(ResourcePatternType.EXPRESSION, "orders-*", Operation.TOPIC_CREATE));
        CreateTopicsRequestData both = new CreateTopicsRequestData();
        both.topics().add(new CreateTopicsRequestData.CreatableTopic().setName("orders-2"));
        both.topics().add(new CreateTopicsRequestData.CreatableTopic().setName("payments"));
        CreateTopicsRequestData denied = new CreateTopicsRequestData();
        denied.topics().add(new CreateTopicsRequestData.CreatableTopic().setName("payments"));

        // payments is removed and answered with an error, while orders-2 goes through.
        KafkaContext ctx = forward(policy, both);
        ctx.respond(response(new CreateTopicsResponseData())).blockingAwait();
        CreateTopicsRequestData allowed = new CreateTopicsRequestData();
        allowed.topics().add(new CreateTopicsRequestData.CreatableTopic().setName("orders-2"));
        CreateTopicsResponseData created = new CreateTopicsResponseData();
        created.topics().add(new CreateTopicsResponseData.CreatableTopicResult().setName("orders-2"));
        KafkaContext alone = forward(policy, allowed);
        // This policy grants nothing but TOPIC_CREATE, and the created topic is expected to come
        // back with its config error code set to TOPIC_AUTHORIZATION_FAILED.
        alone.respond(response(created)).blockingAwait();

        assertEquals(1, ((CreateTopicsRequestData) ctx.request().<AbstractRequest>delegate().data()).topics().size());
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), ctx.response().<CreateTopicsResponse>delegate().data().topics().find("payments").errorCode());
        // A request naming only denied topics is refused, and the response the policy builds still
        // lists payments with its error.
        CreateTopicsResponse refusal = (CreateTopicsResponse) refuse(policy, denied).response();
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), refusal.data().topics().find("payments").errorCode());
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), alone.response().<CreateTopicsResponse>delegate().data().topics().find("orders-2").topicConfigErrorCode());
    }

    @Test
    void describeProducersAnswersTheDeniedTopicsPartitions() {
        DescribeProducersRequestData both = new DescribeProducersRequestData().setTopics(List.of(
            new DescribeProducersRequestData.TopicRequest().setName("orders-1").setPartitionIndexes(List.of(0)),
            new DescribeProducersRequestData.TopicRequest().setName("payments").setPartitionIndexes(List.of(1, 2))));
        // duplicate copies the payments entry so the second request does not share the object held
        // by the first.
        DescribeProducersRequestData denied = new DescribeProducersRequestData().setTopics(List.of(both.topics().get(1).duplicate()));

        KafkaContext ctx = forward(ORDERS, both);
        ctx.respond(response(new DescribeProducersResponseData())).blockingAwait();

        // Each requested partition of the denied topic gets its own error entry, here partitions 1
        // and 2.
        List<Object> failed = List.of(List.of(1, 2), List.of(Errors.TOPIC_AUTHORIZATION_FAILED.code(), Errors.TOPIC_AUTHORIZATION_FAILED.code()));
        assertEquals(failed, partitions(((DescribeProducersResponseData) ctx.response().<AbstractResponse>delegate().data()).topics().getFirst()));
        assertEquals(failed, partitions(((DescribeProducersResponseData) refuse(ORDERS, denied).response().data()).topics().getFirst()));
    }

    /**
     * Pairs partition indexes with their error codes so one assertEquals checks both, in order.
     */
    private static List<Object> partitions(DescribeProducersResponseData.TopicResponse topic) {
        return List.of(
            topic.partitions().stream().map(DescribeProducersResponseData.PartitionResponse::partitionIndex).toList(),
            topic.partitions().stream().map(DescribeProducersResponseData.PartitionResponse::errorCode).toList());
    }

    @Test
    void describeConfigsStripsResourcesWithoutDescribeConfigs() {
        // Only the orders-1 topic configs are granted, so the broker resource named 0 is denied.
        KafkaAclPolicy policy = policy(resource(ResourcePatternType.LITERAL, "orders-1", Operation.TOPIC_DESCRIBE_CONFIGS));
        DescribeConfigsRequestData data = new DescribeConfigsRequestData().setResources(List.of(
            new DescribeConfigsRequestData.DescribeConfigsResource().setResourceType(ConfigResource.Type.TOPIC.id()).setResourceName("orders-1"),
            new DescribeConfigsRequestData.DescribeConfigsResource().setResourceType(ConfigResource.Type.BROKER.id()).setResourceName("0")));

        KafkaContext ctx = forward(policy, data);
        ctx.respond(response(new DescribeConfigsResponseData())).blockingAwait();

        assertEquals(List.of("orders-1"), ((DescribeConfigsRequestData) ctx.request().<AbstractRequest>delegate().data()).resources().stream().map(DescribeConfigsRequestData.DescribeConfigsResource::resourceName).toList());
        DescribeConfigsResponseData.DescribeConfigsResult broker = ((DescribeConfigsResponseData) ctx.response().<AbstractResponse>delegate().data()).results().getFirst();
        // The removed broker resource is answered under its own name with
        // CLUSTER_AUTHORIZATION_FAILED.
        assertEquals(List.of("0", Errors.CLUSTER_AUTHORIZATION_FAILED.code()), List.of(broker.resourceName(), broker.errorCode()));
    }

    @Test
    void brokerLoggerAlterationsNeedClusterAlterConfigs() {
        // ANY needs no pattern, so null is passed.
        KafkaAclPolicy admin = policy(resource(ResourcePatternType.ANY, null, Operation.CLUSTER_ALTER_CONFIGS));
        AlterConfigsRequestData logger = new AlterConfigsRequestData().setResources(new AlterConfigsRequestData.AlterConfigsResourceCollection(List.of(
            new AlterConfigsRequestData.AlterConfigsResource().setResourceType(ConfigResource.Type.BROKER_LOGGER.id()).setResourceName("1")).iterator()));
        IncrementalAlterConfigsRequestData incremental = new IncrementalAlterConfigsRequestData().setResources(new IncrementalAlterConfigsRequestData.AlterConfigsResourceCollection(List.of(
            new IncrementalAlterConfigsRequestData.AlterConfigsResource().setResourceType(ConfigResource.Type.BROKER_LOGGER.id()).setResourceName("1")).iterator()));

        // ORDERS holds only topic grants, so a broker logger change is refused, and the response
        // the policy builds carries CLUSTER_AUTHORIZATION_FAILED.
        AlterConfigsResponseData refusal = (AlterConfigsResponseData) refuse(ORDERS, logger).response().data();
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED.code(), refusal.responses().getFirst().errorCode());
        // With CLUSTER_ALTER_CONFIGS the incremental variant is forwarded with its one resource
        // intact.
        assertEquals(1, ((IncrementalAlterConfigsRequestData) forward(admin, incremental).request().<AbstractRequest>delegate().data()).resources().size());
    }

    @Test
    void clusterAdministrationNeedsClusterAlter() {
        KafkaAclPolicy topicsOnly = ORDERS;
        KafkaAclPolicy admin = policy(resource(ResourcePatternType.ANY, null, Operation.CLUSTER_ALTER));

        // Both administrative requests are refused with CLUSTER_AUTHORIZATION_FAILED under
        // topic-only grants, and are forwarded without an exception under CLUSTER_ALTER.
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED, refuse(topicsOnly, new UnregisterBrokerRequestData().setBrokerId(1)).errors());
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED, refuse(topicsOnly, new CreateAclsRequestData()).errors());
        forward(admin, new UnregisterBrokerRequestData().setBrokerId(1));
        forward(admin, new CreateAclsRequestData());
    }

    @Test
    void shareGroupsNeedGroupReadAndTopicDescribe() {
        // The heartbeat names a group and a subscription, so the group and each subscribed topic
        // are checked.
        ShareGroupHeartbeatRequestData heartbeat = new ShareGroupHeartbeatRequestData().setGroupId("share").setMemberId("m").setSubscribedTopicNames(List.of("orders-1"));
        KafkaAclPolicy policy = policy(
            resource(ResourcePatternType.LITERAL, "share", Operation.GROUP_READ),
            resource(ResourcePatternType.LITERAL, "orders-1", Operation.TOPIC_READ));

        forward(policy, heartbeat);
        // A null subscription leaves only the group to check.
        forward(policy, heartbeat.duplicate().setSubscribedTopicNames(null));
        // ORDERS has no grant for the share group, so the refusal reports
        // GROUP_AUTHORIZATION_FAILED.
        ShareGroupHeartbeatResponse refusal = (ShareGroupHeartbeatResponse) refuse(ORDERS, heartbeat).response();
        assertEquals(Errors.GROUP_AUTHORIZATION_FAILED.code(), ((ShareGroupHeartbeatResponseData) refusal.data()).errorCode());
        // The group is allowed but payments is not, so the error code becomes
        // TOPIC_AUTHORIZATION_FAILED.
        AbstractResponse deniedTopic = refuse(policy, heartbeat.duplicate().setSubscribedTopicNames(List.of("payments"))).response();
        assertEquals(Errors.TOPIC_AUTHORIZATION_FAILED.code(), ((ShareGroupHeartbeatResponseData) deniedTopic.data()).errorCode());
    }

    @Test
    void keysWithoutStrategyPassAndNoAuthorizationsRefuseTheRest() {
        KafkaAclPolicy none = policy();

        KafkaContext versions = forward(none, new ApiVersionsRequestData().setClientSoftwareName("c").setClientSoftwareVersion("1"));
        // ApiVersions passes even with an empty configuration, and no response is set for it.
        assertNull(versions.response().delegate());
        // With no authorizations at all, JoinGroup is refused with CLUSTER_AUTHORIZATION_FAILED
        // rather than a group error.
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED, refuse(none, new JoinGroupRequestData().setGroupId("app")).errors());
    }
}
