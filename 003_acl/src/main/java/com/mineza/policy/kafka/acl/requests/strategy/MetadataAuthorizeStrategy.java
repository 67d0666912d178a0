/*
 * Enforces DESCRIBE on TOPIC for Metadata requests and fills in the authorized-operation fields of
 * the response. A null or empty topic list is checked at the topic resource-type level. It is
 * rejected with a synthetic one-broker response, or allowed with a response action that drops
 * every topic the client cannot describe. A named topic list is checked per topic, where topic
 * names are resolved through TopicHelper from the name and id. If all topics are refused, an error
 * response is thrown. With a mix, the refused topics are stripped from the request and added back
 * to the response as error entries. Every path that reaches the broker ends with
 * updateAuthorizationOperationsIfNeeded.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * *ACL requirements*
 * <p>
 * - DESCRIBE on the TOPIC resource for the requested <topic-name> i.e. TOPIC:Example-topic,
 */
public class MetadataAuthorizeStrategy implements AuthorizeStrategy<MetadataRequest, MetadataResponse> {

    /**
     * These are connection-context internal attribute keys. buildMetadataResponseBrokers reads
     * them to describe the single broker returned in synthetic responses.
     */
    public static final String ATTR_KAFKA_HOST = "ATTR_KAFKA_HOST";
    public static final String ATTR_KAFKA_PORT = "ATTR_KAFKA_PORT";
    public static final String ATTR_KAFKA_BROKER_ID = "ATTR_KAFKA_BROKER_ID";

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        MetadataRequest metadataRequest = castRequest(ctx);
        // Null and empty topic lists are treated alike, so both take the branch below.
        List<MetadataRequestData.MetadataRequestTopic> topics = metadataRequest.data().topics() == null
            ? Collections.emptyList()
            : metadataRequest.data().topics();

        // With no topics named, individual names cannot be checked up front. So the check is done
        // at the resource-type level, and per-topic filtering waits for the response.
        if (topics.isEmpty()) {
            // check if allowed to describe all topics
            if (
                !Authorizer.isAuthorizedByResourceTypeAndOperation(
                    authorizations,
                    Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC),
                    ctx
                )
            ) {
                // The rejection carries a Metadata response that lists only the broker built from
                // the connection attributes and sets no topics. It uses the request's version.
                throw new AclException(
                    new MetadataResponse(
                        new MetadataResponseData().setBrokers(buildMetadataResponseBrokers(ctx)),
                        metadataRequest.version()
                    ),
                    "Topic authorization failed. [topic: *]. Returning empty list."
                );
            }

            // Response topics are checked by their resolved names. Removing a topic changes the
            // response, so notifyChange is called before the operation fields are filled in.
            ctx.addActionOnResponse(responseCtx -> {
                MetadataResponse response = castResponse(responseCtx);
                // remove from response all topics that the client is not allowed to describe
                boolean topicsUpdated = response.data().topics().removeIf(topic -> {
                    var action = Action.create(
                        AclOperation.DESCRIBE,
                        ResourceType.TOPIC,
                        TopicHelper.getTopicName(topic.name(), topic.topicId(), ctx)
                    );
                    return !Authorizer.isAuthorized(authorizations, action, ctx);
                });

                if (topicsUpdated) {
                    responseCtx.response().notifyChange();
                }

                // The Completable returned here runs after the filtering, so operation fields are
                // computed only for the topics that remain.
                return updateAuthorizationOperationsIfNeeded(ctx, metadataRequest, response, authorizations);
            });

            return;
        }

        // check if allowed to describe all requested topics
        var unauthorizedTopics = topics
            .stream()
            .filter(topic ->
                !Authorizer.isAuthorized(
                    authorizations,
                    Action.create(
                        AclOperation.DESCRIBE,
                        ResourceType.TOPIC,
                        TopicHelper.getTopicName(topic.name(), topic.topicId(), ctx)
                    ),
                    ctx
                )
            )
            .toList();

        // Refused topics are turned into error entries before the request is changed, because the
        // entries are reused in both branches below.
        if (!unauthorizedTopics.isEmpty()) {
            var unauthorizedResponseTopic = unauthorizedTopics
                .stream()
                .map(topic -> {
                    MetadataResponseData.MetadataResponseTopic metadataResponseTopic = new MetadataResponseData.MetadataResponseTopic();
                    metadataResponseTopic.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                    // A missing topic id is replaced by Uuid.ZERO_UUID so that every error entry
                    // carries an id.
                    metadataResponseTopic.setTopicId(topic.topicId() != null ? topic.topicId() : Uuid.ZERO_UUID);
                    metadataResponseTopic.setName(topic.name());
                    return metadataResponseTopic;
                })
                .toList();

            // The filter kept the request order, so equality means every requested topic was
            // refused. Nothing is then forwarded, and the thrown response comes from the request
            // itself.
            if (unauthorizedTopics.equals(metadataRequest.data().topics())) {
                // The request's own error response keeps the version-specific layout.
                MetadataResponse errorResponse = (MetadataResponse) metadataRequest.getErrorResponse(
                    AuthorizeStrategy.DEFAULT_THROTTLE_MS,
                    new TopicAuthorizationException(
                        unauthorizedTopics
                            .stream()
                            .map(MetadataRequestData.MetadataRequestTopic::name)
                            .collect(Collectors.toSet())
                    )
                );

                // The broker list is replaced with the single broker built from the connection
                // attributes.
                errorResponse.data().setBrokers(buildMetadataResponseBrokers(ctx));

                throw AclException.create(
                    Errors.TOPIC_AUTHORIZATION_FAILED,
                    unauthorizedTopics.stream().map(MetadataRequestData.MetadataRequestTopic::name).toList(),
                    errorResponse
                );
            }

            // If a client is provided with a mixture of authorised and unauthorised <topic-name>'s, the broker will strip out any
            // unauthorised TOPIC resources from the request.
            metadataRequest.data().topics().removeAll(unauthorizedTopics);
            // The request list was trimmed in place, so the change is notified for the trimmed
            // request to be the one forwarded.
            ctx.request().notifyChange();

            // The client is still provided with the error code of TOPIC_AUTHORIZATION_FAILED for each requested TOPIC resource
            // So re-add onto response offsets
            ctx.addActionOnResponse(responseCtx -> {
                MetadataResponse response = castResponse(responseCtx);
                // The error entries are appended after the broker's own topics, which restores an
                // entry for each refused topic in the response.
                response.data().topics().addAll(unauthorizedResponseTopic);
                responseCtx.response().notifyChange();
                // The operation update runs after the error entries are appended, so those entries
                // are included in the topic operations pass.
                return updateAuthorizationOperationsIfNeeded(ctx, metadataRequest, response, authorizations);
            });

            return;
        }

        // When all named topics are authorized, no filtering is needed, and only the
        // authorized-operation fields are adjusted.
        ctx.addActionOnResponse(responseCtx ->
            updateAuthorizationOperationsIfNeeded(ctx, metadataRequest, castResponse(ctx), authorizations)
        );
    }

    /**
     * Builds a collection holding exactly one broker, taken from the host, port and broker id
     * stored on the connection context.
     */
    private static MetadataResponseData.MetadataResponseBrokerCollection buildMetadataResponseBrokers(KafkaExecutionContext ctx) {
        KafkaConnectionContext kafkaConnectionContext = ctx.connectionContext();
        String host = kafkaConnectionContext.getInternalAttribute(ATTR_KAFKA_HOST);
        // These values are unboxed to int, so both attributes must be present on the connection
        // context when a synthetic response is built.
        int port = kafkaConnectionContext.getInternalAttribute(ATTR_KAFKA_PORT);
        int brokerId = kafkaConnectionContext.getInternalAttribute(ATTR_KAFKA_BROKER_ID);
        MetadataResponseData.MetadataResponseBrokerCollection metadataResponseBrokerCollection =
            new MetadataResponseData.MetadataResponseBrokerCollection();
        MetadataResponseData.MetadataResponseBroker metadataResponseBroker = new MetadataResponseData.MetadataResponseBroker();
        metadataResponseBroker.setHost(host);
        metadataResponseBroker.setPort(port);
        metadataResponseBroker.setNodeId(brokerId);
        metadataResponseBrokerCollection.add(metadataResponseBroker);
        return metadataResponseBrokerCollection;
    }

    /**
     * Recomputes the authorized-operation fields from the configured authorizations, overwriting
     * values that differ. It returns a Completable that does the work when subscribed.
     */
    private Completable updateAuthorizationOperationsIfNeeded(
        KafkaExecutionContext ctx,
        MetadataRequest request,
        MetadataResponse response,
        List<Authorization> configuredAuthorization
    ) {
        var topics = response.data().topics();
        // The scheduler choice is made from the response topics as they are at this point.
        boolean useSchedulerIO = Authorizer.useSchedulerIO(topics, Operation.ResourceType.TOPIC, configuredAuthorization, ctx);

        var update = Completable.fromRunnable(() -> {
            // An AtomicBoolean is used so the forEach lambda below can set the flag, since a plain
            // local could not be reassigned inside it.
            AtomicBoolean updated = new AtomicBoolean(false);

            // clusterAuthorizationOperations
            if (request.version() >= 8 && request.version() <= 10 && request.data().includeClusterAuthorizedOperations()) {
                // The cluster field is handled only for request versions 8 to 10, and only when
                // the client asked for it.
                boolean isAuthorized = Authorizer.isAuthorizedByResourceTypeAndOperation(
                    configuredAuthorization,
                    Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
                    ctx
                );

                // Without cluster DESCRIBE the field becomes 0. For example, a version 9 request
                // asking for cluster operations with no cluster DESCRIBE grant gets 0, and updated
                // is set unless the field was already 0.
                int authorizedOperations = isAuthorized
                    ? Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.CLUSTER)
                    : 0;
                // Writing only on a difference keeps an unchanged response from being marked as
                // changed.
                if (authorizedOperations != response.data().clusterAuthorizedOperations()) {
                    response.data().setClusterAuthorizedOperations(authorizedOperations);
                    updated.set(true);
                }
            }

            // topicAuthorizationOperations
            if (request.version() >= 8 && request.data().includeTopicAuthorizedOperations()) {
                // Each topic's field is recomputed from its name, which covers any appended error
                // entries. Version 8 and above with the flag set qualifies.
                topics.forEach(topic -> {
                    int topicOperations = Operation.getAuthorizedOperations(
                        ctx,
                        configuredAuthorization,
                        ResourceType.TOPIC,
                        topic.name()
                    );
                    if (topicOperations != topic.topicAuthorizedOperations()) {
                        topic.setTopicAuthorizedOperations(topicOperations);
                        updated.set(true);
                    }
                });
            }

            // A single notification covers both the cluster change and any topic changes.
            if (updated.get()) {
                ctx.response().notifyChange();
            }
        });

        // With the flag set, the update runs on the IO scheduler and continues on the computation
        // scheduler.
        if (useSchedulerIO) {
            return update.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation());
        }

        return update;
    }
}
