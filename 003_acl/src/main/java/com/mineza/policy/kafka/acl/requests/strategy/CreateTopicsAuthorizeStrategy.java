/*
 * Authorizes topic creation and then hides config details. CREATE on the cluster resource type
 * allows every topic at once. Without it, CREATE is checked per topic name: if all topics are
 * refused the request fails locally, and if some are refused they are removed and come back as
 * failed results in the reply. Every forwarded request gets a response action that marks a config
 * error on successful topics the caller may not DESCRIBE_CONFIGS.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class CreateTopicsAuthorizeStrategy implements AuthorizeStrategy<CreateTopicsRequest, CreateTopicsResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.CREATE, ResourceType.CLUSTER), ctx)) {
            CreateTopicsRequest request = castRequest(ctx);

            CreateTopicsRequestData.CreatableTopicCollection topics = request.data().topics();

            // Only reached without cluster CREATE; each name then needs its own topic CREATE
            // grant.
            List<String> unauthorizedTopics = topics
                    .stream()
                    .map(CreateTopicsRequestData.CreatableTopic::name)
                    .filter(topic -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.CREATE, ResourceType.TOPIC, topic), ctx))
                    .toList();

            if (!unauthorizedTopics.isEmpty()) {
                // Failure results use -1 for partitions and replication factor, empty configs and
                // a NONE config error code, so they report only the authorization error.
                List<CreateTopicsResponseData.CreatableTopicResult> unauthorizedTopicsResults = unauthorizedTopics
                        .stream()
                        .map(topic -> {
                            CreateTopicsResponseData.CreatableTopicResult topicResult = new CreateTopicsResponseData.CreatableTopicResult();
                            topicResult.setName(topic);
                            topicResult.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                            topicResult.setErrorMessage("Authorization failed.");
                            topicResult.setConfigs(Collections.emptyList());
                            topicResult.setNumPartitions(-1);
                            topicResult.setReplicationFactor((short) -1);
                            topicResult.setTopicConfigErrorCode(Errors.NONE.code());

                            return topicResult;
                        })
                        .toList();

                // Names are compared in request order, so this is true only when every topic was
                // refused. No throttle time is set on this local response.
                if (unauthorizedTopics.equals(topics.stream().map(CreateTopicsRequestData.CreatableTopic::name).toList())) {
                    CreateTopicsResponseData responseData = new CreateTopicsResponseData();
                    responseData.setTopics(new CreateTopicsResponseData.CreatableTopicResultCollection(unauthorizedTopicsResults.iterator()));

                    throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED, unauthorizedTopics, new CreateTopicsResponse(responseData));
                }

                // Entries are removed by name, so every request entry with a refused name goes;
                // notifyChange makes the trimmed collection the one that is forwarded.
                topics.removeIf(topic -> unauthorizedTopics.contains(topic.name()));
                ctx.request().notifyChange();

                ctx.addActionOnResponse(responseCtx -> Completable.fromRunnable(() -> {
                    CreateTopicsResponse response = castResponse(responseCtx);
                    // The refused results are added before the config check, which skips them
                    // because their error code is not NONE.
                    response.data().topics().addAll(unauthorizedTopicsResults);

                    updateTopicConfigErrorCodeIfNeeded(responseCtx, response, authorizations);

                    responseCtx.response().notifyChange();
                }));
                // Returning here avoids registering the second response action below, so the
                // config check runs once per response.
                return;
            }
        }
        // With cluster CREATE, or every topic allowed one by one, config visibility is still
        // checked per topic on the response.
        ctx.addActionOnResponse(responseCtx -> Completable.fromRunnable(() ->
                updateTopicConfigErrorCodeIfNeeded(responseCtx, castResponse(responseCtx), authorizations)));
    }

    /**
     * Sets TOPIC_AUTHORIZATION_FAILED as the topicConfigErrorCode on each topic that was created
     * successfully but whose DESCRIBE_CONFIGS is refused; the topic itself stays successful. A
     * null topics collection leaves the response untouched.
     */
    private void updateTopicConfigErrorCodeIfNeeded(KafkaExecutionContext ctx,
                                                    CreateTopicsResponse response,
                                                    List<Authorization> configuredAuthorization) {

        CreateTopicsResponseData.CreatableTopicResultCollection topics = response.data().topics();

        if (topics == null) {
            return;
        }

        // A lambda cannot assign a captured local, so the flag lives in an AtomicBoolean. It
        // limits notifyChange to one call, made only when something changed.
        AtomicBoolean updated = new AtomicBoolean(false);

        topics.forEach(topic -> {
            Action action = Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.TOPIC, TopicHelper.getTopicName(topic.name(), topic.topicId(), ctx));

            // Results named __cluster_metadata are exempt from this check and keep their config
            // error code.
            if (!Authorizer.isAuthorized(configuredAuthorization, action, ctx) && !topic.name().equals("__cluster_metadata")) {
                if (topic.errorCode() == Errors.NONE.code()) {
                    topic.setTopicConfigErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                    updated.set(true);
                }
            }
        });

        if (updated.get()) {
            ctx.response().notifyChange();
        }
    }
}
